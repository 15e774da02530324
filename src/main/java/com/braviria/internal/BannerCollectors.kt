package com.braviria.internal

import android.webkit.ConsoleMessage
import kotlinx.coroutines.flow.FlowCollector

/** The banner's view model. */
internal typealias BannerAdViewModel = AdAssetTask

internal typealias AdViewModelFactory = ViewModelFactory

/** What a banner's WebView client reports that the banner reacts to. */
internal typealias AdEventHub = WebViewClientImpl

/** A banner whose ad was destroyed or could not load. */
internal class NoAdException : AdsException(10027, "The banner has no advertising: it is destroyed")

/** Renders the banner once the page had [delay] ms to draw. */
internal class RenderAdRunnable(private val view: BannerAdView, private val delay: Long) : Runnable {
    override fun run() {
        AdsLogger.ADS.debug { "Rendering the banner after $delay ms" }
        view.isRenderScheduled.set(false)
        view.renderAd2()
    }
}

/** Destroys a banner's WebView once it is out of sight. */
internal class DestroyWebViewRunnable(private val banner: BannerAdView) : Runnable {
    override fun run() = banner.destroyWebView()
}

/** A crashed renderer ends the banner's ad with an error. */
internal class RenderCrashCollector(private val banner: BannerAdView) : FlowCollector<String> {
    override suspend fun emit(value: String) = banner.onAdError(AdRenderException(value, null))
}

/** The page's console errors, reported to the page's error handling as native errors. */
internal class ChromeEventCollector(private val sink: AdAssetTask) : FlowCollector<ConsoleMessage> {
    override suspend fun emit(value: ConsoleMessage) =
        sink.postEvent(NativeErrorEvent(AdRenderException("Page error: ${value.message()}", null), EventSubtype.JS))
}

/** Carries out the banner page's requests: open an URL, report a click, tap, close with or without an error. */
internal class AssetEventObserver(private val source: AdAssetTask, private val banner: BannerAdView) : FlowCollector<AdEvent> {
    override suspend fun emit(value: AdEvent) {
        when (value) {
            is OpenUriEvent -> source.openUri(false, value.uri)
            is ClickThroughEvent -> runOnMain { banner.advertising.bannerListener?.onAdClicked(banner.bannerView) }
            is JsFloatEvent -> banner.emulateTap(value.width, value.height)
            is JsErrorWithCause -> banner.onAdError(value.error)
            is ErrorEvent -> banner.onAdError(value.error)
            else -> Unit
        }
    }
}
