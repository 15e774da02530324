/*
 * Connects the dialog view to the caller's ResultReceiver. It reads the HTML asset named in the
 * options, wraps it with HtmlPageBuilder and gives the page to the view. The first outcome,
 * whether accept, decline, back press or load failure, is sent once on the main thread, and after
 * that the dialog is dismissed. After detachView the view is null, so calls that go through view
 * do nothing.
 */
package app.gdpr

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log

import com.safedk.android.utils.Logger

import games.my.mrgs.gdpr.internal.HtmlPageBuilder
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity

import java.util.concurrent.atomic.AtomicBoolean

internal class GdprDialogPresenter(
    private var view: GdprDialogView?, private val options: ShowOptions, private val receiver: ResultReceiver
) : GdprPresenter {

    companion object {
        @JvmStatic
        fun startActivityLogged(activity: Activity, intent: Intent?) {
            // The log line is written first, so a null intent is still logged and then ignored.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }

    private val closed = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())

    override fun detachView() {
        view = null
    }

    override fun onAgreementAccepted(accepted: Boolean, contact: Boolean) {
        // compareAndSet lets only the first outcome through, and every later call is dropped.
        if (closed.compareAndSet(false, true)) {
            handler.post {
                sendResult(accepted, contact)
            }
        }
    }

    private fun sendResult(accepted: Boolean, contact: Boolean) {
        // For example, accepted=true and contact=false send RESULT_OK with
        // ADVERTISING_ACCEPT_RESULT set to false.
        val resultCode = if (accepted) Activity.RESULT_OK else Activity.RESULT_CANCELED
        val data = Bundle()
        data.putBoolean("ADVERTISING_ACCEPT_RESULT", contact)
        receiver.send(resultCode, data)
        view?.dismissDialog()
    }

    override fun onExternalUrl(link: String): Boolean {
        Log.d("MRGSGDPR", "MRGSGDPRDialog - Opening external URL - $link")
        // With no view attached, the link is still reported as handled, so the WebView does not
        // navigate to it.
        val activity = view?.activity ?: return true
        if (options.isExternalLinksInWebViewAllowed) {
            MRGSWebViewActivity.open(activity, "GDPR", link)
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            // If no installed app can handle the URL, the link opens in the in-app web viewer.
            if (intent.resolveActivity(activity.packageManager) == null) {
                MRGSWebViewActivity.open(activity, "GDPR", link)
            } else {
                startActivityLogged(activity, intent)
            }
        }
        // Returning true every time keeps the dialog's WebView from ever loading an external page
        // itself.
        return true
    }

    override fun loadHtml(context: Context) {
        try {
            val html = context.assets.open(options.fileName).bufferedReader().use { it.readText() }
            // An empty asset counts as a failure, so the catch below reports a decline.
            if (html.isEmpty()) {
                throw IllegalStateException("html is empty")
            }
            val GDPRContent = HtmlPageBuilder(
                options.projectId,
                options.publisher,
                html,
                options.host,
                options.localization
            ).build()
            view?.loadContent(GDPRContent, "text/html", "utf-8")
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't read html file from assets: ${options.fileName}", e)
            onAgreementAccepted(accepted = false)
        }
    }

    override fun onPageLoaded() {
        view?.revealWebView()
    }

    override val backgroundColor get() = options.backgroundColor

    override fun onBackPressed() {
        // A back press counts as a decline with contact false.
        onAgreementAccepted(false, false)
    }

}
