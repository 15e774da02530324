/*
 * Shows a consent page in a full-dialog WebView and leaves every decision to a presenter. show
 * packs the options and result receiver into the fragment arguments, and onCreate turns them into
 * a GdprDialogPresenter. The view keeps the WebView hidden behind a centered spinner while the
 * presenter loads HTML into it. After the page reports it has loaded, the presenter calls
 * revealWebView, and once a result is sent it calls dismissDialog. onDestroyView detaches and
 * drops the presenter, so any later call that uses presenter!! would throw.
 */
package app.gdpr

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import games.my.mrgs.gdpr.R
import games.my.mrgs.gdpr.internal.ShowOptions

import app.views.DialogViews

class GdprDialogFragment : DialogFragment(), GdprDialogView {
    
    companion object {
        /**
         * The two argument keys written here must match the ones onCreate reads back, and the
         * fragment is added under the tag "MRGSGDPR".
         */
        internal fun show(activity: Activity, showOptions: ShowOptions, receiver: ResultReceiver) {
            val fragment = GdprDialogFragment()
            fragment.arguments = Bundle().apply {
                putParcelable("receiver", receiver)
                putParcelable("show_options", showOptions)
            }
            fragment.show(activity.fragmentManager, "MRGSGDPR")
        }
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private var presenter: GdprPresenter? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MRGSGDPR", "MRGSGDPRDialog#onCreate")
        // arguments!! fails if the fragment was built without show, and requireNotNull throws
        // IllegalArgumentException if either parcelable is missing.
        val options = requireNotNull(arguments!!.getParcelable<ShowOptions>("show_options"))
        val receiver = requireNotNull(arguments!!.getParcelable<ResultReceiver>("receiver"))
        presenter = GdprDialogPresenter(this, options, receiver)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses go to the presenter instead of the default cancel, so leaving this way is
        // reported as a decline.
        return object : Dialog(activity!!, R.style.MRGSGDPRDialog) {
            override fun onBackPressed() {
                presenter!!.onBackPressed()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // super is not called, so no state is saved
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val rootView = FrameLayout(context).apply {
            setBackgroundColor(presenter!!.backgroundColor)
            viewTreeObserver.addOnWindowFocusChangeListener {
                DialogViews.onFocusChanged(this@GdprDialogFragment)
            }
        }
        webView = WebView(rootView.context).apply {
            // The WebView starts invisible and the spinner visible; revealWebViewNow swaps them
            // once the page has loaded.
            visibility = View.INVISIBLE
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            webViewClient = GdprWebViewClient(presenter!!)
            webChromeClient = LoggingWebChromeClient("MRGSGDPR")
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                minimumFontSize = 1
                minimumLogicalFontSize = 1
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = false
                }
            }
        }
        rootView.addView(webView)

        progressBar = ProgressBar(rootView.context).apply {
            visibility = View.VISIBLE
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        }
        rootView.addView(progressBar)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The HTML is loaded only after onCreateView has run, so webView is initialized before the
        // presenter calls loadContent.
        presenter!!.loadHtml(activity!!)
    }

    override fun onDestroyView() {
        // Detaching first means presenter callbacks that arrive later find no view and do nothing.
        presenter?.detachView()
        presenter = null
        super.onDestroyView()
    }

    private fun revealWebViewNow() {
        DialogViews.hideProgress(progressBar)
        DialogViews.showWebView(webView)
    }

    override fun revealWebView() {
        // The swap is posted to the main looper with a 50 ms delay, so it always runs on the UI
        // thread.
        handler.postDelayed({ revealWebViewNow() }, 50)
    }

    override fun dismissDialog() {
        webView.stopLoading()
        if (dialog == null) {
            showsDialog = false
        }
        // This variant still dismisses after the instance state has been saved, for example when
        // called from a posted result.
        dismissAllowingStateLoss()
    }

    override fun loadContent(content: String, mimeType: String, encoding: String) {
        // A null base URL means the page is loaded straight from the string, with no origin to
        // resolve relative links against.
        webView.loadDataWithBaseURL(null, content, mimeType, encoding, null)
    }
}
