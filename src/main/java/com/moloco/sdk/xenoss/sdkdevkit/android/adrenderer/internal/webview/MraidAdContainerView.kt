/*
 * Swaps the ad content shown beneath a persistent AdScreenView as the view model's states arrive.
 * States are collected on a new scope in onAttachedToWindow, and that scope is cancelled in
 * onDetachedFromWindow, so states apply only while the view is attached. Each new state builds
 * fresh content: a Compose view for VAST, the renderer's view for HTML, and nothing for loading,
 * hidden or null. The old child is faded out as the new one comes in. The shared
 * closeButtonVisible flow gates closeIfVisible.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.content.Context
import android.graphics.Color
import android.transition.Fade
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.moloco.sdk.R
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.Scheduler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRenderConfig
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdScreenView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.ComposeAdView
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import overlay.OverlayFactory
import renderer.AdScreenDependencies
import renderer.AdWebViewRenderer

/**
 * MraidAdContainerView
 * ====================
 * Container view for the MRAID WebView path and the VAST path.
 * Hosts [AdScreenView] and inserts the current ad content beneath it: the view created by
 * [AdWebViewRenderer.createAdView] for HTML states and [ComposeAdView] for VAST states.
 * The content is swapped by observing [AdViewModel.viewStates].
 */
@Suppress("LongParameterList")
internal class MraidAdContainerView(
    context: Context,
    private val adViewModel: AdViewModel,
    private val webView: WebView,
    private val closeDelay: Int,
    private val onButtonRendered: (CloseButton?) -> Unit,
    private val onClose: () -> Unit,
    private val adWebViewRenderer: AdWebViewRenderer,
    private val renderConfig: AdRenderConfig?,
    dependencies: AdScreenDependencies?,
    extraDependencies: AdScreenDependencies?,
    private val onCloseOrSkipButtonShown: () -> Unit,
) : FrameLayout(context) {

    /**
     * The dispatch context is read from Scheduler once, at construction, and reused by every scope
     * created on attach.
     */
    private val dispatchContext: kotlin.coroutines.CoroutineContext = Scheduler.get().dispatchContext
    /**
     * Starts true only when closeDelay is 0; it is handed to the renderer for HTML states and read
     * by closeIfVisible.
     */
    private val closeButtonVisible = MutableStateFlow(closeDelay == 0)
    private val adScreenView = AdScreenView(context, adViewModel, dependencies, extraDependencies)

    /**
     * The scope is non-null only between attach and detach, and each re-attach creates a new one
     * that starts collecting again.
     */
    private var scope: CoroutineScope? = null
    private var adContentView: View? = null
    /**
     * Compared with != (equals), so an incoming state equal to the last one leaves the current
     * content untouched.
     */
    private var lastState: AdViewModel.AdViewState? = null

    init {
        setBackgroundColor(Color.BLACK)
        contentDescription = "MraidAdContainerScreen"
        tag = "MraidAdContainerScreen"
        addView(adScreenView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Invokes [onClose] when [closeButtonVisible] is true. */
    fun closeIfVisible() {
        if (closeButtonVisible.value) {
            onClose()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Always false, so the default measurement is used.
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scope = CoroutineScope(SupervisorJob() + dispatchContext)
        scope?.launch {
            adViewModel.viewStates().collect {
                applyState(it)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the collector, so states emitted while detached are never applied.
        scope?.cancel()
        scope = null
        super.onDetachedFromWindow()
    }

    override fun dispatchTouchEvent(me: MotionEvent?): Boolean {
        DetectTouchUtils.viewOnTouch("com.moloco", this, me);
        return super.dispatchTouchEvent(me)
    }

    private fun applyState(state: AdViewModel.AdViewState?) {
        // For example, Html followed by an equal Html does nothing, while Html followed by Loading
        // removes the web content and adds nothing in its place.
        if (lastState != state) {
            val nextContentView = when (state) {
                is AdViewModel.AdViewState.Vast -> ComposeAdView(
                    context = context,
                    vastAd = state.decodedAd,
                    activity = null,
                    currentComposition = null
                )

                is AdViewModel.AdViewState.Html -> adWebViewRenderer.createAdView(
                    context = context,
                    webView = webView,
                    closeDelay = closeDelay,
                    visibleState = closeButtonVisible,
                    onButtonRendered = onButtonRendered,
                    onCloseButtonClick = { onCloseButtonClick() },
                    onCloseOrSkipButtonShown = { onSkipShown() },
                    renderConfig = renderConfig,
                    overlay = OverlayFactory.create(DefaultOverlay.get()),
                    dispatchTouchToNative = true,
                ) as View

                is AdViewModel.AdViewState.Loading -> null
                is AdViewModel.AdViewState.Hidden -> null
                null -> null
            }
            lastState = state
            // The two views are equal when both are null, for example Loading followed by Hidden,
            // and then no fade runs.
            if (adContentView != nextContentView) {
                val duration = resources.getInteger(R.integer.transition_duration).toLong()
                val transition = Fade().apply { this.duration = duration }
                // The transition must begin before the remove and add so that the fade animates
                // both changes on this container.
                TransitionManager.beginDelayedTransition(this, transition)

                adContentView?.let { removeView(it) }
                adContentView = null

                adContentView = nextContentView?.also {
                    // Inserting at adScreenView's index places the content below it in drawing
                    // order, so AdScreenView stays on top.
                    addView(
                        it,
                        indexOfChild(adScreenView),
                        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
                    )
                }

            }
        }
    }

    /**
     * Sends the renderer's close click through the same closeButtonVisible gate.
     */
    private fun onCloseButtonClick() {
        closeIfVisible()
    }

    private fun onSkipShown() {
        MolocoLogger.info("AdWebViewRenderer", "Skip button shown callback triggered in MraidAdContainerView")
        onCloseOrSkipButtonShown()
    }

    companion object
}
