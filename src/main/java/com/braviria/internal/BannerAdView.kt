package com.braviria.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.braviria.ads.AdRequest
import com.braviria.ads.BraviriaAdSize
import com.braviria.ads.BraviriaBannerView
import com.braviria.ads.AptError
import com.braviria.ads.BannerAdListener
import com.braviria.internal.utils.height
import com.braviria.internal.utils.width
import kotlinx.coroutines.launch
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("ViewConstructor")
internal class BannerAdView(
    internal val bannerView: BraviriaBannerView,
    val adUnitId: String,
    val adSize: BraviriaAdSize
) : FrameLayout(bannerView.context), DiAware, LifecycleOwner, ViewModelStoreOwner {

    private val sessionComponents: AdResourceLoader

    internal lateinit var config: AdConfig

    internal lateinit var advertising: AdvertisingService

    internal lateinit var omidSessionFactory: OmidSessionFactory

    internal lateinit var aptInjections: List<APTBase<AdsViewModel>>

    internal lateinit var viewModelFactory: ViewModelProvider.Factory

    internal var webView: WebView? = null

    private var adMarkup: String? = null

    private val isLoaded = AtomicBoolean()

    internal val isInitialized = AtomicBoolean()

    internal val isRenderScheduled = AtomicBoolean()

    private val isWindowAttached = AtomicBoolean()

    private var isVisible = false

    private val isRendering = AtomicBoolean()

    internal val isDestroyed = AtomicBoolean()

    internal val isWindowVisible = AtomicBoolean()

    private var widthPx = DEFAULT_VALUE

    private var heightPx = DEFAULT_VALUE

    private val orientationDetector by lazy { createOrientationDetector(this) }

    internal val visibilityTracker by lazy { createVisibilityTracker(this) }

    internal var viewModel: AdsViewModel? = null

    private val lifecycleRegistry = LifecycleRegistry(this)

    override val lifecycle: LifecycleRegistry
        get() = lifecycleRegistry

    override val viewModelStore: ViewModelStore = ViewModelStore()

    internal val mainHandler = Handler(Looper.getMainLooper())

    override val di: DiComponent
        get() = ComponentProvider.getComponent()

    internal lateinit var chromeClient: AdChromeClient

    internal var renderer: OmidSessionTracker? = null

    init {
        val bidId = BidId { requireNotNull(adMarkup) }
        val di = (di as ServiceComponent).self
        sessionComponents = AdResourceLoader(di, bidId)
        config = di.sdkConfig.get()
        advertising = AdvertisingService()
        chromeClient = AdChromeClient()
        omidSessionFactory = di.memoryCache.get()
        aptInjections = (
            listOf(
                AptAdJsBridge(),
                AptMraidBridge(),
                (
                    AndroidEnvBridge(
                        params = di.params,
                        config = di.sdkConfig.get(),
                        mediationSettings = di.mediationSettings.get(),
                        appInfo = di.appInfo.get(),
                        userInfo = di.userInfo.get(),
                        consentManager = di.consentManager.get(),
                        deviceInfo = di.deviceInfo.get(),
                        networkStatsProvider = di.networkStatsProvider.get(),
                        sessionManager = di.sessionManager.get()
                    )
                )
            ) as List<APTBase<AdsViewModel>>
        )
        viewModelFactory = AdViewModelFactory(
            mapOf(
                AdsViewModel::class.java to sessionComponents.adLoader
            )
        )
        bannerView.addView(this)
        CoroutineDispatchers.main.execute {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AdsLogger.ADS.debug {
            "ApttimismBannerView onAttachedToWindow(): ${this.hashCode()}"
        }
        isWindowAttached.set(true)
        if (orientationDetector.canDetectOrientation()) {
            orientationDetector.enable()
        }
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        renderAd2()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mainHandler.postDelayed(AttachedConfigUpdater(this), 500)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        AdsLogger.ADS.debug {
            "ApttimismBannerView onDetachedFromWindow(): ${this.hashCode()}"
        }
        isWindowAttached.set(false)
        orientationDetector.disable()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        isWindowVisible.set(visibility == View.VISIBLE)
        if (!isVisible || !isDestroyed.get()) {
            if (visibility == View.VISIBLE) {
                viewModel?.postEvent(RenderStartEvent())
            } else {
                viewModel?.postEvent(NativeSource())
            }
        }
    }

    /** Whether the banner is on screen by the share its ad asks for. */
    fun checkVisible(): Boolean =
        visibilityTracker.isViewVisible(bannerView, advertising.adInfo?.minBannerVisibilityPercent ?: DEFAULT_VALUE)

    fun getVisibilityPercentage(): Float = with(AppUtils) { bannerView.visibleAreaPercent() }

    fun setAdListener(listener: BannerAdListener?) {
        advertising.bannerListener = listener
    }

    fun destroyAsync() {
        CoroutineDispatchers.main.execute {
            if (isDestroyed.compareAndSet(false, true)) {
                try {
                    renderer?.finishSession()
                    renderer = null
                    webView?.onPause()
                    visibilityTracker.release()
                    removeFromParent()
                    removeAllViews()
                    viewModel?.session = null
                    viewModel?.postEvent(ErrorEvent(EventSource.NATIVE, null))
                    advertising.sendEvent(bannerView, AdvertisingEvent.DESTROYED)
                    mainHandler.postDelayed(DestroyWebViewRunnable(this), 1000)
                } catch (e: Throwable) {
                    AdsLogger.ADS.error(e) { "ApttimismBannerView destroy failed, cause: " }
                }
            }
        }
    }

    fun removeFromParent() {
        try {
            bannerView.removeAllViews()
            (parent as? ViewGroup)?.removeView(this)
        } catch (e: Exception) {
            AdsLogger.ADS.error(e) { "ApttimismBannerView detachFromParent failed, cause: " }
        }
    }

    fun loadAd(userParams: Map<String, Any>?) {
        if (isDestroyed.get()) {
            CoroutineDispatchers.main.execute {
                advertising.bannerListener?.onAdLoadFailed(bannerView, NoAdException())
            }
            return
        }
        val adRequest = AdRequest {
            adUnitId = this@BannerAdView.adUnitId
            width = adSize.width
            height = adSize.height
            if (userParams != null) {
                additionalData.putAll(userParams)
            }
        }
        advertising.requestAd(adRequest, BannerLoadCallback(this))
    }

    fun renderAd2() {
        if (isDestroyed.get()) {
            AdsLogger.ADS.warn { "ApttimismBannerView renderAd() - destroyed" }
            return
        }
        if (!isLoaded.get()) {
            AdsLogger.ADS.debug { "ApttimismBannerView renderAd() - not ready: not downloaded." }
            return
        }
        if (!isWindowAttached.get()) {
            AdsLogger.ADS.debug { "ApttimismBannerView renderAd() - not ready: not attached." }
            return
        }
        if (!isRendering.getAndSet(true)) {
            viewModel?.let { model ->
                model.viewModelScope.launch { HtmlFileLoader(model).load() }
            }
            visibilityTracker.addOrUpdate(
                bannerView,
                advertising.adInfo?.minBannerVisibilityPercent ?: DEFAULT_VALUE
            ) { view, isVisible ->
                if (isVisible) {
                    AdsLogger.ADS.debug {
                        "ApttimismBannerView VisibilityTracker checked the banner view become visible."
                    }
                    this.isVisible = true
                    val webView = this.webView
                    var hardwareAccelerated: Boolean? = null
                    if (webView != null) {
                        hardwareAccelerated = webView.isHardwareAccelerated
                    }
                    AdsLogger.ADS.debug {
                        "ApttimismBannerView hardwareAccelerated = $hardwareAccelerated"
                    }
                    webView?.onResume()
                    viewModel?.started = true
                    viewModel?.bounds = with(AppUtils) { getDisplayCutoutInsets() }
                    advertising.sendEvent(
                        bannerView,
                        AdvertisingEvent.APPEARED,
                        Bundle().apply {
                            putBoolean(
                                "hardware_accelerated",
                                hardwareAccelerated ?: false
                            )
                        }
                    )
                    viewModel?.postEvent(NativeErrorDefault())
                } else {
                    AdsLogger.ADS.debug {
                        "ApttimismBannerView VisibilityTracker checked the banner view become invisible."
                    }
                }
            }
        }
        adjustWebViewForParams()
    }

    private fun adjustWebViewForParams() {
        val webView = webView
        if (webView != null) {
            if (webView.parent != this) {
                addView(webView, widthPx, heightPx)
            } else {
                webView.layoutParams?.let {
                    it.width = widthPx
                    it.height = heightPx
                }
            }
        }
        layoutParams?.let {
            it.width = widthPx
            it.height = heightPx
            requestLayout()
        }
    }

    fun loadBanner(local: Boolean, markup: String) {
        try {
            adMarkup = markup
            val ctx: Context = context
            widthPx = ((adSize.width * ctx.resources.displayMetrics.density) + 0.5f).toInt()
            heightPx = ((adSize.height * ctx.resources.displayMetrics.density) + 0.5f).toInt()
            val webViewClient = sessionComponents.loadAdResource()
            viewModel = createViewModel(webViewClient, local)
            webView = createWebView(webViewClient, viewModel!!)
            isLoaded.set(true)
            advertising.bannerListener?.onAdLoaded(bannerView)
        } catch (e: Exception) {
            AdsLogger.ADS.error(e) { "ApttimismBannerView onBannerLoaded failed, cause: " }
            advertising.bannerListener?.onAdLoadFailed(
                bannerView,
                AdLoadException(e.message, e)
            )
            return
        }
        renderAd2()
    }

    fun destroyWebView() {
        try {
            webView?.run {
                setWebChromeClient(null)
                stopLoading()
                clearHistory()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setWebViewRenderProcessClient(null)
                }
                loadUrl("about:blank")
                removeAllViews()
                if (parent is ViewGroup) {
                    (parent as ViewGroup).removeView(this)
                }
                destroy()
            }
        } catch (e: Throwable) {
            AdsLogger.ADS.error(e) { "ApttimismBannerView destroying webView failed, cause: " }
        }
        webView = null
    }

    @Throws(InstantiationException::class)
    fun createWebView(
        webViewClient: WebViewClientImpl,
        viewModel: AdsViewModel
    ): WebView {
        val context = context
        return try {
            WebView(context)
        } catch (e: Resources.NotFoundException) {
            throw InstantiationException(
                "Cannot instantiate WebView due to Resources.NotFoundException: ${e.message}"
            )
        } catch (e: Exception) {
            throw InstantiationException(e.message)
        }.apply {
            if (visibility != View.GONE) {
                visibility = View.GONE
            }
            tag = "BraviriaBannerWebView"
            this.webViewClient = webViewClient
            webChromeClient = chromeClient
            setBackgroundColor(0x00000000)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            layoutParams = params
            settings.run {
                javaScriptEnabled = true
                allowFileAccess = true
                domStorageEnabled = true
                setSupportMultipleWindows(true)
                mediaPlaybackRequiresUserGesture = false
            }
            aptInjections.forEach { inj ->
                inj.attach(this@apply, webViewClient, viewModel)
            }
            webView = this
            this@BannerAdView.addView(this, layoutParams)
        }
    }

    fun createViewModel(
        webViewClient: WebViewClientImpl,
        local: Boolean
    ): AdsViewModel {
        return ViewModelProvider(
            this,
            viewModelFactory
        ).get(AdsViewModel::class.java).apply {
            mode = AppUtils.getScreenOrientation(resources)
            loadState = AppUtils.getDisplayRotationType(context)
            session = VisibilityPercentageProvider(this@BannerAdView)
            eventLiveData.observe(this@BannerAdView, FunctionObserver(HtmlContentLoadedCallback(this@BannerAdView)))
            openResult.observe(this@BannerAdView, FunctionObserver(::hideAdView))
            lifecycleScope.launch { ObserverCollector(this@BannerAdView, this@apply).collectEvents() }
            lifecycleScope.launch { ChromeClientCollector(this@BannerAdView, this@apply)(this) }
            lifecycleScope.launch { FlowCollectJob(webViewClient, this@BannerAdView, local, this@apply).run() }
            lifecycleScope.launch { CollectEventsAction(webViewClient, this@BannerAdView).collectEvents() }
            lifecycleScope.launch { CollectEventsLambda(webViewClient, this@apply)() }
        }
    }

    private fun hideAdView(u: Unit) {
        advertising.sendEvent(
            bannerView,
            AdvertisingEvent.DISAPPEARED
        )
    }

    fun onAdError(error: AptError?) {
        if (!isDestroyed.get()) {
            if (error != null) {
                val bundle = Bundle()
                webView?.let {
                    bundle.putBoolean("hardware_accelerated", it.isHardwareAccelerated)
                }
                bundle.putSerializable("error", error)
                advertising.sendEvent(bannerView, AdvertisingEvent.FAILED, bundle)
            }
            destroyAsync()
        }
    }

    private fun createOrientationDetector(
        bannerView: BannerAdView
    ): OrientationChangeDetector {
        return OrientationChangeDetector(
            bannerView.context,
            OrientationChangedCallback(bannerView)
        )
    }

    private fun createVisibilityTracker(
        bannerView: BannerAdView
    ): VisibilityTracker {
        return VisibilityTracker(
            bannerView.context,
            WeakHashMap(10),
            Handler(Looper.getMainLooper())
        )
    }

    fun emulateTap(x: Float, y: Float) {
        try {
            webView?.run {
                val density = this@BannerAdView.resources.displayMetrics.density
                val downTime1 = SystemClock.uptimeMillis()
                val downTime2 = SystemClock.uptimeMillis()
                val x1 = x * density
                val y1 = y * density
                dispatchTouchEvent(MotionEvent.obtain(downTime1, downTime2, MotionEvent.ACTION_DOWN, x1, y1, 0))
                val downTime3 = SystemClock.uptimeMillis()
                val downTime4 = SystemClock.uptimeMillis()
                dispatchTouchEvent(MotionEvent.obtain(downTime3, downTime4, MotionEvent.ACTION_UP, x1, y1, 0))
            }
        } catch (e: Exception) {
            val error = TapEmulationException(e)
            AdsLogger.ADS.error(error) { "Couldn't emulate tap" }
            viewModel?.postEvent(
                NativeErrorEvent(
                    error,
                    ErrorCode.TAP_FAILED
                )
            )
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
