/*
 * Captures the WebView in an action that steps forward its history.
 */
package com.vungle.ads.internal.embeddedbrowser

import android.webkit.WebView

internal fun GoForwardAction(webView: WebView): () -> Unit = { webView.goForward() }
