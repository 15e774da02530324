/*
 * Hosts the ad view built by AdWebViewRenderer in a full-size FrameLayout with a black background.
 * One visibleState flow starts true only when closeDelay is 0 and is passed to the renderer. The
 * renderer's close click goes back through closeIfVisible, which calls onClose only while that
 * flow is true. Touches are reported to DetectTouchUtils before normal dispatch.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRenderConfig
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import kotlinx.coroutines.flow.MutableStateFlow
import overlay.OverlayFactory
import renderer.AdWebViewRenderer

internal class AdWebViewOverlayView(
    context: Context,
    webView: WebView,
    closeDelay: Int,
    onButtonRendered: (CloseButton) -> Unit,
    private val onClose: () -> Unit,
    adWebViewRenderer: AdWebViewRenderer,
    renderConfig: AdRenderConfig?,
    onCloseOrSkipButtonShown: () -> Unit,
) : FrameLayout(context) {

    /**
     * For example, closeDelay 0 starts it true and closeDelay 5 starts it false; it is the same
     * flow the renderer receives as visibleState.
     */
    private val visibleState = MutableStateFlow(closeDelay == 0)

    init {
        setBackgroundColor(Color.BLACK)
        // The result is cast to View, which throws if the renderer returns anything else;
        // dispatchTouchToNative is false here, unlike in MraidAdContainerView.
        val adContent = adWebViewRenderer.createAdView(
            context = context,
            webView = webView,
            closeDelay = closeDelay,
            visibleState = visibleState,
            onButtonRendered = onButtonRendered,
            onCloseButtonClick = { closeIfVisible() },
            onCloseOrSkipButtonShown = onCloseOrSkipButtonShown,
            renderConfig = renderConfig,
            overlay = OverlayFactory.create(DefaultOverlay.get()),
            dispatchTouchToNative = false,
        ) as View
        addView(
            adContent,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Always false, so the default measurement is used.
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun closeIfVisible() {
        // Close clicks that arrive while the flow is still false are dropped instead of queued.
        if (visibleState.value) {
            onClose()
        }
    }

    override fun dispatchTouchEvent(me: android.view.MotionEvent): Boolean {
        // The touch is reported first, and the return value comes only from the superclass
        // dispatch.
        DetectTouchUtils.viewOnTouch("com.moloco", this, me)
        return super.dispatchTouchEvent(me)
    }

}
