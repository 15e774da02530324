/*
 * Builds full-screen ad layouts that host a WebView under a countdown close button and a
 * bottom-start overlay button, either as classic Android views or as Compose. Each factory returns
 * an AdWebViewRenderer lambda that passes its ten arguments on to one of the two private builders.
 * The two screen composables mount whichever renderer they are given through AndroidView. Each
 * screen owns a MutableStateFlow<Boolean> canClose that the renderer sets to true when its
 * countdown ends. Close clicks and back presses reach onClose only after that flag is true, and
 * the flag starts true only when closeButtonDelay is exactly zero.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.moloco.sdk.R
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRenderConfig
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdActivityEffect
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdCloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdCloseCountdownButtonRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdViewControls
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.createCountdownButtonView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.createOverlayButtonView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdCloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdCloseCountdownButtonRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.overlayButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.theme.AdRendererTheme
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.CountdownTimer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel.AdViewState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.StaticAdContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

// Padding handed to renderers created inside the ad screens.
private val DefaultPadding = 12.dp

/**
 * View-based factory whose renderer returns a FrameLayout with an ARGB Int background. Passing
 * null for closeButton drops the countdown overlay, leaving only the WebView container and the
 * overlay button, and then nothing in this path ever sets canClose to true.
 */
fun defaultAdWebViewRenderer(
    backgroundColor: Int = android.graphics.Color.BLACK,
    closeButton: AdCloseCountdownButtonRenderer? = defaultAdCloseCountdownButtonRenderer(),
): AdWebViewRenderer =
    AdWebViewRenderer { context, webView, closeButtonDelay, canClose, onButtonRendered, onClose, onCloseOrSkipButtonShown, config, padding, isMraid ->
        buildStaticAdLayout(
            backgroundColor,
            closeButton,
            context,
            webView,
            closeButtonDelay,
            canClose,
            onButtonRendered,
            onClose,
            onCloseOrSkipButtonShown,
            config,
            padding,
            isMraid,
        )
    }

/**
 * Compose-based overload with the same renderer contract. The close button comes from a composable
 * lambda, which buildComposeAdView calls inside setContent, so it is evaluated within composition
 * rather than when the factory runs.
 */
fun defaultAdWebViewRenderer(
    backgroundColor: Color = Color.Black,
    adCloseCountdownButton: @Composable () -> AdCloseCountdownButton = {
        defaultAdCloseCountdownButton()
    },
): AdWebViewRenderer =
    AdWebViewRenderer { context, webView, closeButtonDelay, canClose, onButtonRendered, onClose, onCloseOrSkipButtonShown, config, padding, isMraid ->
        buildComposeAdView(
            backgroundColor,
            adCloseCountdownButton,
            context,
            webView,
            closeButtonDelay,
            canClose,
            onButtonRendered,
            onClose,
            onCloseOrSkipButtonShown,
            config,
            padding,
            isMraid,
        )
    }

/**
 * Stacks children in FrameLayout draw order: the WebView container goes at the bottom, then the
 * optional countdown overlay, then the overlay button on top. Each later addView draws above the
 * ones before it, so reordering these calls changes which view receives touches.
 */
private fun buildStaticAdLayout(
    backgroundColor: Int,
    closeButton: AdCloseCountdownButtonRenderer?,
    context: Context,
    webView: WebView,
    closeButtonDelay: Int,
    canClose: MutableStateFlow<Boolean>,
    onButtonRendered: (Boolean) -> Unit,
    onClose: () -> Unit,
    onCloseOrSkipButtonShown: () -> Unit,
    config: AdRenderConfig?,
    padding: Dp,
    isMraid: Boolean,
): FrameLayout {
    // Both builders give their root the same id, R.id.ad_view_root, so a lookup by that id finds
    // the root whichever rendering path was used.
    val root = FrameLayout(context).apply {
        id = R.id.ad_view_root
        setBackgroundColor(backgroundColor)
    }
    root.addView(
        createAdWebViewContainer(context, webView, config),
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )

    // Countdown overlay, only when a close button is configured
    if (closeButton != null) {
        // The ad-info flow is derived from this specific WebView and is handed to the countdown
        // view.
        val adInfo = ServiceLocator.AdRendererModule.adInfoProvider.adInfoFlow(webView)
        // Negative delays are clamped to 0 before the unsigned conversion; otherwise toUInt would
        // wrap -1 into 4294967295.
        val positive = closeButtonDelay.coerceAtLeast(0)
        // When the countdown finishes, the flag is set before onCloseOrSkipButtonShown runs, so
        // any close attempt made from that callback already passes the canClose check in the
        // screen helpers.
        root.addView(
            createCountdownButtonView(
                context,
                positive.toUInt(),
                canClose = canClose,
                onCountdownFinished = {
                    MolocoLogger.info("AdWebViewRenderer", "Countdown finished - skip button is now available")
                    canClose.value = true
                    onCloseOrSkipButtonShown()
                },
                onClose = onClose,
                onButtonRendered = onButtonRendered,
                closeButton = closeButton,
                isMraid = isMraid,
                adInfo = adInfo
            ),
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    // Converts dp to whole pixels by truncation. For example, 12dp at density 2.625 gives 31.5,
    // which becomes 31 px.
    val paddingPx = (padding.value * context.resources.displayMetrics.density).toInt()
    val view = createOverlayButtonView(context, onButtonRendered = onButtonRendered)
    // Places the overlay button at the bottom-start corner, offset by the same padding that the
    // Compose path applies with Modifier.padding.
    val lp = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START
    ).apply {
        marginStart = paddingPx
        bottomMargin = paddingPx
    }
    // Added last, so the overlay button sits above the countdown overlay and the WebView.
    root.addView(view, lp)
    return root
}

// Build Compose-based ad view for modern rendering
private fun buildComposeAdView(
    backgroundColor: Color,
    adCloseCountdownButton: @Composable () -> AdCloseCountdownButton,
    context: Context,
    webView: WebView,
    closeButtonDelay: Int,
    canClose: MutableStateFlow<Boolean>,
    onButtonRendered: (Boolean) -> Unit,
    onClose: () -> Unit,
    onCloseOrSkipButtonShown: () -> Unit,
    config: AdRenderConfig?,
    padding: Dp,
    isMraid: Boolean,
): ComposeView {
    return ComposeView(context).apply {
        id = R.id.ad_view_root
        setContent {
            AdRendererTheme {
                // The provider is looked up once per lifetime of this composition instead of on
                // every recomposition.
                val adInfoProvider = remember { ServiceLocator.AdRendererModule.adInfoProvider }
                // Keyed on webView, so a new ad-info flow is created only if a different WebView
                // is passed in.
                val adInfo = remember(webView) { adInfoProvider.adInfoFlow(webView) }
                // Compose needs observable state to recompose, so the flow's current value is
                // copied once into a MutableState. Only the direction from this state to the flow
                // is synced: later writes to canClose from outside are not reflected here.
                val canCloseState = remember { mutableStateOf(canClose.value) }
                // Mirrors the compose state back into the shared flow
                LaunchedEffect(Unit) {
                    // snapshotFlow emits the current value on collection and again after each
                    // change. This keeps the shared flow, which the screens' close helpers read,
                    // in step with the countdown writes made in AdWebViewRenderDisplay.
                    snapshotFlow { canCloseState.value }.collect { canClose.value = it }
                }
                AdWebViewRenderDisplay(
                    webView,
                    closeButtonDelay,
                    canCloseState,
                    onButtonRendered,
                    onClose,
                    onCloseOrSkipButtonShown,
                    backgroundColor = backgroundColor,
                    closeButton = adCloseCountdownButton(),
                    config = config,
                    padding = padding,
                    isMraid = isMraid,
                    adInfo = adInfo,
                )
            }
        }
    }
}

/**
 * Compose counterpart of buildStaticAdLayout, keeping the same layering through the order of Box
 * children: the WebView, then the countdown, then the overlay button.
 */
@Composable
private fun AdWebViewRenderDisplay(
    webView: WebView,
    closeButtonDelay: Int,
    canClose: MutableState<Boolean>,
    onButtonRendered: (Boolean) -> Unit,
    onClose: () -> Unit,
    onCloseOrSkipButtonShown: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Black,
    closeButton: AdCloseCountdownButton? = defaultAdCloseCountdownButton(),
    config: AdRenderConfig?,
    padding: Dp,
    isMraid: Boolean,
    adInfo: Flow<*>? = null,
) {
    Box(modifier.fillMaxSize().background(backgroundColor)) {
        AdWebViewContainer(webView, Modifier.fillMaxSize(), config)
        if (closeButton != null) {
            // The timer is remembered so it survives recompositions, and it restarts only if
            // closeButtonDelay changes. Negative delays are clamped to 0 before the unsigned
            // conversion, as in the view path.
            val countdown = remember(closeButtonDelay) {
                CountdownTimer(closeButtonDelay.coerceAtLeast(0).toUInt())
            }
            // canClose.value is read during composition, so the button recomposes when the flag
            // flips. The finish lambda writes the MutableState, and the LaunchedEffect in
            // buildComposeAdView forwards that write to the shared flow.
            AdCountdownButton(
                countdown,
                true,
                canClose.value,
                {
                    MolocoLogger.info("AdWebViewRenderer", "Countdown finished - skip button is now available")
                    canClose.value = true
                    onCloseOrSkipButtonShown()
                },
                onClose,
                onButtonRendered,
                closeButton,
                isMraid,
                adInfo,
            )
        }
        // overlayButton returns a function that takes a BoxScope. It is invoked with this Box's
        // scope so that align resolves against the full-screen Box.
        overlayButton(Modifier.align(Alignment.BottomStart).padding(padding))(this, onButtonRendered)
    }
}

/**
 * MRAID screen that switches content by the AdViewModel's view state. Only the Web state mounts
 * the renderer, with isMraid set to true. The view-model controls and the back handler are layered
 * in the same Box above the content.
 */
@Composable
fun Activity.MraidAdContainerScreen(
    adViewModel: AdViewModel,
    webView: WebView,
    closeButtonDelay: Int,
    onButtonRendered: (Boolean) -> Unit,
    onClose: () -> Unit,
    adWebViewRenderer: AdWebViewRenderer,
    config: AdRenderConfig?,
    closeButton: AdCloseCountdownButton?,
    skipButton: AdCloseCountdownButton?,
    onCloseOrSkipButtonShown: () -> Unit,
) {
    Box(Modifier.fillMaxSize().background(Color.Black).testTag("MraidAdContainerScreen")) {
        // The flag starts true only for a zero delay; a delay of 5, for example, starts locked
        // until the countdown finishes. Remembering it with closeButtonDelay as the key creates a
        // fresh flow if the delay changes.
        val canClose = remember(closeButtonDelay) { MutableStateFlow(closeButtonDelay == 0) }
        val adViewState by adViewModel.viewState.collectAsState()
        // The Idle, Hidden and null states render nothing, Static renders its content without the
        // WebView, and each change of state is animated as a crossfade.
        Crossfade(adViewState) { state ->
            when (state) {
                is AdViewState.Idle -> {}
                is AdViewState.Hidden -> {}
                is AdViewState.Static -> StaticAdContent(state.content, null, null, Modifier.fillMaxSize())
                is AdViewState.Web -> AndroidView(factory = { context ->
                    adWebViewRenderer(
                        context,
                        webView,
                        closeButtonDelay,
                        canClose,
                        onButtonRendered,
                        { notifyIfSkipReady(canClose, onClose) },
                        {
                            // Logs, then forwards to the caller's onCloseOrSkipButtonShown
                            // unchanged.
                            MolocoLogger.info(
                                "AdWebViewRenderer",
                                "Skip button shown callback triggered in MraidAdContainerScreen"
                            )
                            onCloseOrSkipButtonShown()
                        },
                        config,
                        DefaultPadding,
                        true,
                    )
                })
                null -> {}
            }
        }
        // Drawn after the Crossfade, so the view-model controls stay above whichever state is
        // showing.
        AdViewControls(adViewModel, adViewState, skipButton, closeButton)
        // Back presses use the same gate as the close button, so pressing back before canClose is
        // true does nothing.
        BackHandler { notifyIfSkipReady(canClose, onClose) }
        AdActivityEffect(this@MraidAdContainerScreen)
    }
}

/**
 * Non-MRAID screen that always mounts the renderer with isMraid set to false. It has no view-model
 * state switching and no extra controls.
 */
@Composable
fun Activity.StaticAdWebViewScreen(
    webView: WebView,
    closeButtonDelay: Int,
    onButtonRendered: (Boolean) -> Unit,
    onClose: () -> Unit,
    adWebViewRenderer: AdWebViewRenderer,
    config: AdRenderConfig?,
    onCloseOrSkipButtonShown: () -> Unit,
) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Same gating rule as the MRAID screen: the flag starts open only when the delay is zero.
        val canClose = remember(closeButtonDelay) { MutableStateFlow(closeButtonDelay == 0) }
        // The AndroidView factory runs when this node enters composition and receives the canClose
        // flow remembered at that moment.
        AndroidView(factory = { context ->
            adWebViewRenderer(
                context,
                webView,
                closeButtonDelay,
                canClose,
                onButtonRendered,
                { notifyIfSkipAllowed(canClose, onClose) },
                onCloseOrSkipButtonShown,
                config,
                DefaultPadding,
                false,
            )
        })
        // Back presses are gated by the same flag that the renderer's countdown sets.
        BackHandler { notifyIfSkipAllowed(canClose, onClose) }
        AdActivityEffect(this@StaticAdWebViewScreen)
    }
}

// Invokes onClose only once closing is allowed
private fun notifyIfSkipReady(canClose: MutableStateFlow<Boolean>, onClose: () -> Unit) {
    // Reads the flag once at call time; if it is false the close request is dropped, not queued.
    if (canClose.value) {
        onClose()
    }
}

// Invokes onClose only once closing is allowed
private fun notifyIfSkipAllowed(canClose: MutableStateFlow<Boolean>, onClose: () -> Unit) {
    // Same rule as notifyIfSkipReady: a request made while the flag is false is discarded rather
    // than retried later.
    if (canClose.value) {
        onClose()
    }
}
