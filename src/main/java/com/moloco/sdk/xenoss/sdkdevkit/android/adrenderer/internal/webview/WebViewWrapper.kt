/*
 * Moves a WebView into a new full-size FrameLayout and returns that frame. The WebView is detached
 * from any current parent first, because Android refuses to add a view that already has a parent.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

internal class WebViewWrapper {
    fun wrapWebViewInFrame(context: Context, webView: WebView): FrameLayout {
        (webView.parent as? ViewGroup)?.removeView(webView)
        // Made transparent and set visible, whatever its earlier background or visibility was.
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        webView.visibility = View.VISIBLE

        val wrapper: FrameLayout = FrameLayout(context)
        wrapper.addView(
            webView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        return wrapper
    }
}
