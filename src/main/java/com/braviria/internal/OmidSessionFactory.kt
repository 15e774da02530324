package com.braviria.internal

import android.webkit.WebView
import com.iab.omid.library.braviria.adsession.AdSession

/** Opens an Open Measurement session on an ad's WebView. */
internal class OmidSessionFactory {
    fun create(webView: WebView): OmidSessionTracker = OmidSessionTracker(AdSession.createAdSession(webView))
}
