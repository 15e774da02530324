/*
 * Binds an AdsFragment as the receiver of a one-argument function that loads a Pair into the
 * fragment's webView: first as base URL, second as UTF-8 HTML.
 */
package com.braviria.internal

import kotlin.jvm.internal.FunctionReferenceImpl

internal class HtmlContentLoadedHandler(
    fragment: AdsFragment
) : FunctionReferenceImpl(
    1,
    fragment,
    AdsFragment::class.java,
    "onHtmlContentLoaded",
    "onHtmlContentLoaded(Lkotlin/Pair;)V",
    0
), (Pair<String, String>) -> Unit {

    override fun invoke(content: Pair<String, String>) {
        val webView = (receiver as AdsFragment).webView
        webView.loadDataWithBaseURL(content.first, content.second, "text/html", "utf-8", null)
    }
}
