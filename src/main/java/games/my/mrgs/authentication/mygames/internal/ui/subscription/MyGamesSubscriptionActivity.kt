/*
 * Shows a My.Games subscription page in a WebView and reports back to the caller how the user left
 * it. The Launcher packs the URL and an optional Callback, wrapped in a ResultReceiver, into one
 * bundle extra. onCreate unpacks that bundle, loads the page and exposes a JavaScript bridge. Page
 * buttons, the toolbar's up arrow and the back key lead to onContinuePressed, dismiss or
 * finishWithBack, each of which sends a result code. CallbackReceiver delivers that code to the
 * Callback on the main thread.
 */
package games.my.mrgs.authentication.mygames.internal.ui.subscription

import app.device.BarStyle
import common.applyBarStyle
import common.currentDeviceStyle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import androidx.core.os.BundleCompat

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.utils.ThreadUtils

import mygames.R

import app.gdpr.LoggingWebChromeClient

import java.util.concurrent.atomic.AtomicBoolean

// Result codes sent to the receiver: 100 continue pressed, 101 closed, 102 cancelled by the user.
class MyGamesSubscriptionActivity : AppCompatActivity(R.layout.activity_mygames_subscription) {

    /**
     * The receiver goes into the bundle only when a callback is given, so without one the activity
     * still runs but reports nothing.
     */
    companion object Launcher {
        fun start(context: Context, url: String, callback: Callback?) {
            val bundle = Bundle().apply {
                putString("url", url)
                callback?.let { putParcelable("receiver", CallbackReceiver(it)) }
            }
            val intent = Intent(context, MyGamesSubscriptionActivity::class.java)
            intent.putExtra("my.games.auth.data", bundle)
            context.startActivity(intent)
        }
    }

    private lateinit var webView: WebView
    private var resultReceiver: ResultReceiver? = null
    /**
     * Guards the closing codes so that at most one of 101 or 102 is sent, even if close and cancel
     * both fire. Continue (100) does not set this flag and can be sent more than once.
     */
    private val resultSent = AtomicBoolean(false)

    private fun onContinuePressed() {
        resultReceiver?.send(100, null)
    }

    private fun setUpToolbar() {
        this.title = ""
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    private fun setUpWebView() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            acceptCookie()
            acceptThirdPartyCookies(webView)
        }

        with(webView) {
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            webChromeClient = LoggingWebChromeClient("MRGSMyGamesSubscriptionActivity")
            // Page scripts see this as the window object MRGS: closeWindow is wired to dismiss,
            // and onContinuePressed sends 100.
            addJavascriptInterface(JsBridge(::onContinuePressed, ::dismiss), "MRGS")
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
    }

    private fun dismiss() {
        if (!resultSent.getAndSet(true)) {
            resultReceiver?.send(101, null)
        }
        if (!isFinishing) {
            finish()
        }
    }

    private fun finishWithBack() {
        if (!resultSent.getAndSet(true)) {
            resultReceiver?.send(102, null)
        }
        if (!isFinishing) {
            finish()
        }
    }

    /**
     * finishWithBack runs after the default back handling, and its isFinishing check avoids
     * calling finish again if that handling already did.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishWithBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyBarStyle(BarStyle.of(currentDeviceStyle()))
        super.onCreate(savedInstanceState)
        // When the service is not initialized or the URL is missing, the activity closes at once
        // without sending any result, so the callback never fires.
        if (!MRGService.getInstance().isInitialized) {
            Log.d("MRGService", "MRGSMyGamesSubscriptionActivity closed, cause: MRGService is not initialized")
            finish()
            return
        }
        val bundleExtra = intent.getBundleExtra("my.games.auth.data")
        val url = bundleExtra?.getString("url")
        if (bundleExtra == null || url.isNullOrEmpty()) {
            MRGSLog.error("MRGSMyGamesSubscriptionActivity couldn't start Activity, cause: url cannot be null or empty")
            finish()
            return
        }

        resultReceiver = BundleCompat.getParcelable(bundleExtra, "receiver", ResultReceiver::class.java)
        webView = findViewById<WebView>(R.id.webview)!!
        setUpToolbar()
        setUpWebView()
        webView.loadUrl(url)
    }

    override fun onSupportNavigateUp(): Boolean {
        finishWithBack()
        return true
    }

    private class JsBridge(private val onContinuePressed: () -> Unit, private val onClose: () -> Unit) {
        @JavascriptInterface
        fun closeWindow() {
            // JavaScript interface methods are called off the UI thread, so each call is posted to
            // the UI thread before it touches the activity.
            ThreadUtils.runOnUiThread {
                MRGSLog.d("MRGSMyGamesAuth [JS] closeWindow")
                onClose()
            }
        }

        @JavascriptInterface
        fun onContinuePressed() {
            ThreadUtils.runOnUiThread {
                MRGSLog.d("MRGSMyGamesAuth [JS] onContinuePressed")
                onContinuePressed.invoke()
            }
        }
    }

    private class CallbackReceiver(private val callback: Callback) :
        ResultReceiver(Handler(Looper.getMainLooper())) {
        /**
         * Runs on the main looper passed to the constructor, and codes other than 100, 101 and 102
         * are only logged.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            when (resultCode) {
                100 -> callback.onContinue()
                101 -> callback.onClosed()
                102 -> callback.onCancel()
                else -> MRGSLog.error("MRGSMyGamesAuth unknown result code: $resultCode")
            }
        }
    }

    interface Callback {
        fun onContinue()
        fun onCancel()
        fun onClosed()
    }
}
