package com.braviria.internal

import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.braviria.internal.AdsLogger.ADS
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A custom implementation of [WebViewClient] that handles various WebView events.
 *
 * @property assetLoader The asset loader for retrieving resources.
 */
internal class WebViewClientImpl(private val assetLoader: WebViewAssetLoader) : WebViewClient() {

    // Private mutable shared flow for internal use
    private val pageFinishedChannel = MutableSharedFlow<Pair<WebView, String>>(extraBufferCapacity = 10)

    // Public shared flow for page finished events
    val pageFinished: SharedFlow<Pair<WebView, String>> =
        pageFinishedChannel.asSharedFlow()

    private val webpageStateChannel = MutableSharedFlow<WebpageState>(replay = 1)

    // Whether the page has loaded
    val webpageState: SharedFlow<WebpageState> = webpageStateChannel.asSharedFlow()

    // Private mutable shared flow for internal use
    private val renderCrashChannel = MutableSharedFlow<String>(extraBufferCapacity = 10)

    // Public shared flow for render process crash events
    val renderCrash: SharedFlow<String> = renderCrashChannel.asSharedFlow()

    // Private mutable shared flow for internal use
    private val blockedUrlChannel = MutableSharedFlow<Uri>(extraBufferCapacity = 10)

    // Public shared flow for blocked URL events
    val blockedUrl: SharedFlow<Uri> = blockedUrlChannel.asSharedFlow()

    /**
     * Called when the WebView finishes loading a page.
     *
     * @param view The WebView that finished loading.
     * @param url The URL of the finished page.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Replay is zero, so with no subscriber the pair is dropped. When 10 buffered events are
        // still pending, tryEmit fails and this one is lost rather than blocking the UI thread.
        pageFinishedChannel.tryEmit(view to url)
        webpageStateChannel.tryEmit(WebpageState.LOADED)
    }

    /**
     * Called when the WebView's render process crashes.
     *
     * @param view The WebView whose render process crashed.
     * @param detail The detail about the crash.
     * @return Whether the crash was handled.
     */
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        val crashMsg = "WebViewClient Chromium process crashed - detail.didCrash(): ${detail != null && detail.didCrash()}"
        ADS.error(null) { crashMsg }
        renderCrashChannel.tryEmit(crashMsg)
        // Returning true keeps the app process alive after the renderer dies; the crashed WebView
        // must not be used again.
        return true
    }

    /**
     * Intercepts requests made by the WebView for resources.
     *
     * @param view The WebView making the request.
     * @param request The request being made.
     * @return The intercepted response, or null if the default behavior should be used.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val uri = request.url
        return when {
            // Only the asset loader's default host is served locally; every other request takes
            // the default WebView path.
            uri.authority == "appassets.androidplatform.net" -> {
                assetLoader.shouldInterceptRequest(uri)
            }
            else -> {
                super.shouldInterceptRequest(view, request)
            }
        }
    }

    /**
     * Blocks any attempts to change the URL of the WebView.
     *
     * @param view The WebView attempting to change the URL.
     * @param request The request containing the new URL.
     * @return True, indicating that the URL loading is blocked.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // block all attempts to change the url
        val uri = request?.url
        ADS.debug { "WebViewClient: changing url is blocked: $uri" }
        if (uri != null) blockedUrlChannel.tryEmit(uri)
        // True cancels every navigation the page starts. A null URL is only logged, not emitted.
        return true
    }
}
