package app.gdpr

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

class GdprWebViewClient(private val listener: GdprWebViewListener) : WebViewClient() {

    interface GdprWebViewListener {
        fun onPageLoaded()
        fun onExternalUrl(url: String): Boolean
        fun onAgreementAccepted(accepted: Boolean, contact: Boolean = false)
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set while a checkbox navigation is being handled; navigations meanwhile are swallowed.
     */
    private var redirecting = false

    private fun checkAgreement(url: String) {
        // The agreement state comes only from substrings of the URL. Without checkboxAgree nothing
        // is reported and the page takes navigations again.
        val accepted = url.contains("checkboxAgree")
        val contact = url.contains("checkboxContact")
        if (accepted) {
            listener.onAgreementAccepted(true, contact)
        } else {
            redirecting = false
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        listener.onPageLoaded()
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        Log.d("MRGSGDPR", "MRGSGDPRDialog#onReceivedError: $description ($errorCode)")
        // Any load error ends the dialog as declined.
        listener.onAgreementAccepted(false)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (redirecting) {
            return true
        }
        if (url.startsWith("about:blank")) { // about:blank navigations carry the checkbox state and are handled once, after a short delay
            redirecting = true
            handler.postDelayed({ checkAgreement(url) }, 128)
            return true
        }
        return listener.onExternalUrl(url)
    }

}
