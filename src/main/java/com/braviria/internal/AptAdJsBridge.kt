/*
 * Connects an ad's view model to script running in a WebView, under the names given to JsBridge.
 * attach first sets up the base bridge and then starts two coroutines in the view model scope. One
 * syncs model state to the page and the other sends the model's events through an error mapper to
 * the page. Each JavascriptInterface method either turns a script call into an event posted on the
 * view model or returns a value read from it. Script calls arrive on a WebView background thread,
 * not the main thread.
 */
package com.braviria.internal

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

internal class AptAdJsBridge : JsBridge("APTAdAndroid", "APTAd") {

    val supportedEventTypes: List<KClass<*>> = listOf(
        NativeErrorDefault::class,
        ErrorEvent::class,
        RenderStartEvent::class,
        NativeSource::class,
        NativeRenderEvent::class,
        NativeUrlRequestEvent::class,
        NativeUrlTrackEvent::class,
        UriNativeEvent::class

    )

    override fun attach(
        webView: WebView,
        webViewClient: WebViewClientImpl,
        viewModel: BaseAdViewModel
    ) {
        // super.attach must run before the coroutines below, which use the bridge as their target.
        super.attach(webView, webViewClient, viewModel)
        // The ModelStateSync object is itself the coroutine block, built with this bridge and the
        // view model.
        viewModel.viewModelScope.launch(block = ModelStateSync(viewModel, this))
        // Forwards the view model's events to the web content
        viewModel.viewModelScope.launch {
            viewModel.eventFlow.collect(
                BridgeEventSink(
                    BridgeEventForwarder(
                        ErrorEventMapper(this@AptAdJsBridge)
                    )
                )
            )
        }
    }

    @JavascriptInterface
    fun openBackground(uri: String, flag: Boolean, requestCode: Int) {
        // Launching in the view model scope lets the script call return at once instead of waiting
        // for the action.
        with(viewModel) {
            viewModelScope.launch { OpenBackgroundAction(viewModel, uri, flag, requestCode).execute() }
        }
    }

    @JavascriptInterface
    fun closeAd() {
        // A close request is reported as a script-sourced ErrorEvent with no cause.
        viewModel.postEvent(ErrorEvent(AdSourceType.JS, null))
    }

    @JavascriptInterface
    fun getOrientation(): Int {
        return viewModel.mode.value
    }

    @JavascriptInterface
    fun grantReward() {
        viewModel.postEvent(RewardGrantedEvent(AdSourceType.JS))
    }

    @JavascriptInterface
    fun onAdEnded() {
        viewModel.postEvent(AdEndedEvent())
    }

    @JavascriptInterface
    fun onAdShowFailed(code: Int, msg: String, failingUrl: String?) {
        // The script's code, message and optional failing URL are packed into one info object for
        // the JsErrorWithCause event.
        val info = AdShowErrorInfo(code, msg, failingUrl)
        viewModel.postEvent(JsErrorWithCause(AdSourceType.JS, info))
    }

    @JavascriptInterface
    fun onAdShowSuccess() {
        viewModel.postEvent(AdShowSuccessEvent(AdSourceType.JS))
    }

    @JavascriptInterface
    fun onAdStarted() {
        viewModel.postEvent(AdStartedEvent(AdSourceType.JS))
    }

    @JavascriptInterface
    fun onClickThrough() {
        viewModel.postEvent(ClickThroughEvent(AdSourceType.JS))
    }

    @JavascriptInterface
    fun open(uri: String) {
        viewModel.postEvent(OpenUriEvent(AdSourceType.JS, uri))
    }

    @JavascriptInterface
    fun isViewRegistered(): Boolean {
        return viewModel.started
    }

    @JavascriptInterface
    fun getIdBid(): String {
        return viewModel.bidId.get()
    }

    @JavascriptInterface
    fun getExactOrientation(): Int {
        return viewModel.loadState.value
    }

    @JavascriptInterface
    fun setOrientation(orientationIndex: Int) {
        try {
            // The index is matched against Orientation ordinals. For example, -1 matches no entry
            // and throws. The throw is logged and sent back to the page as error 10010.
            val orientation =
                Orientation.entries.find { it.ordinal == orientationIndex } ?: run {
                    throw IllegalArgumentException(
                        "Unknown orientation: $orientationIndex"
                    )
                }
            viewModel.postEvent(OrientationEvent(AdSourceType.JS, orientation))
        } catch (e: Exception) {
            val message = "APTAd setOrientation failed, cause: ${e.message}"
            val messageError = ErrorMessage(
                errorMessage = message,
                code = 10010
            )
            AdsLogger.ADS.log(e) { message }
            // The error is sent from the WebView's thread rather than from the bridge thread.
            webView.post {
                dispatchError(messageError)
            }
        }
    }

    @JavascriptInterface
    fun getVisibility(): Float {
        // Returns the session function's value, or 0 when the view model has no session.
        val percentage = viewModel.session?.invoke() ?: .0f
        return percentage
    }

    @JavascriptInterface
    fun getGrantReward(): Boolean {
        // Only view models that also implement ConfigSource carry a reward flag. Others read as
        // false and ignore setGrantReward.
        return (viewModel as? ConfigSource)?.grantReward ?: false
    }

    @JavascriptInterface
    fun setGrantReward(value: Boolean) {
        (viewModel as? ConfigSource)?.grantReward = value
    }
}
