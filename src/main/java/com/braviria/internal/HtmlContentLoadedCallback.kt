/*
 * Takes a base URL and HTML pair and loads it as UTF-8 HTML into the banner's WebView, if one
 * exists.
 */
package com.braviria.internal

internal class HtmlContentLoadedCallback(private val receiver: BannerAdView) :
    (Pair<String, String>) -> Unit {
    override fun invoke(value: Pair<String, String>) {
        val (baseUrl, html) = value
        receiver.also {
            it.webView?.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
        }
    }
}
