/*
 * Exposes video control to page JavaScript through @JavascriptInterface methods. Getters read
 * state from the attached view model, cast to ConfigSource. Setters and commands post one event
 * each to that view model. Load calls launch download coroutines in the view model's scope. attach
 * wires the opposite direction: it collects config and filtered event flows, and it observes the
 * event LiveData through a mediator bound to the WebView's lifecycle owner, passing each
 * NativeSourceEvent back as a TimeChangeEvent.
 */
package com.braviria.internal

import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.viewModelScope
import com.braviria.internal.AdSourceType.JS
import kotlin.reflect.KClass
import kotlinx.coroutines.launch

internal class VideoJsBridge : JsBridge("APTVideoAndroid", "APTVideo") {

    override val eventClasses: List<KClass<*>> = listOf<KClass<*>>(
        NativeStateEvent::class,
        NativeVisibilityEvent::class,
        NativeFlagValueEvent::class,
        WebSource::class,
        SourceEvent::class,
        VolumeEvent::class,
        NativeSourceEvent::class,
        SizeEvent::class,
        MarginEvent::class,
        BackgroundColorEvent::class,
    )


    @JavascriptInterface
    fun getBackgroundColor(): String {
        // Integer.toHexString treats the ARGB int as unsigned and adds no padding. Opaque red
        // 0xFFFF0000 gives "#ffff0000", but 0x00FF0000 gives "#ff0000", so the string length
        // varies.
        return getViewModel<ConfigSource>().backgroundColor.let { i ->
            "#${Integer.toHexString(i)}"
        }
    }

    @JavascriptInterface
    fun getCurrentTime(): Float {
        return getViewModel<ConfigSource>().currentPositionValue.let {
            // Milliseconds become seconds, for example 2500 gives 2.5F; zero or negative gives 0.
            if (it > 0) (it * 0.001).toFloat() else 0F
        }
    }

    @JavascriptInterface
    fun getDuration(): Float {
        // Duration comes from loopSeek with the same conversion, for example 90000 gives 90.0F.
        return getViewModel<ConfigSource>().loopSeek.let {
            if (it > 0) (it * 0.001).toFloat() else 0F
        }
    }

    @JavascriptInterface
    fun getHeight(): Int {
        return getViewModel<ConfigSource>().videoHeight
    }

    @JavascriptInterface
    fun getLeft(): Int {
        return getViewModel<ConfigSource>().left
    }

    @JavascriptInterface
    fun getTop(): Int {
        return getViewModel<ConfigSource>().top
    }

    @JavascriptInterface
    fun getVolume(): Int {
        return getViewModel<ConfigSource>().volume
    }

    @JavascriptInterface
    fun getWidth(): Int {
        return getViewModel<ConfigSource>().videoWidth
    }

    @JavascriptInterface
    fun hide() {
        // Unlike the other commands, HideVideoEvent is built without the JS source argument.
        getViewModel<ConfigSource>().postEvent(HideVideoEvent())
    }

    @JavascriptInterface
    fun loadFile(filename: String) {
        getViewModel<ConfigSource>().let {
            // The JavaScript call returns at once. The download continues in viewModelScope and is
            // cancelled if the view model is cleared.
            it.viewModelScope.launch { FileDownloadCoroutine(it, filename).download() }
        }
    }

    @JavascriptInterface
    fun loadUri(uri: String) {
        getViewModel<ConfigSource>().let {
            it.viewModelScope.launch { UrlDownloadCoroutine(it, uri).download() }
        }
    }

    @JavascriptInterface
    fun mute() {
        // mute posts WebSource, while unmute below posts SourceEvent.
        getViewModel<ConfigSource>().postEvent(WebSource(JS))
    }

    @JavascriptInterface
    fun pause() {
        getViewModel<ConfigSource>().postEvent(PauseVideoEvent(JS))
    }

    @JavascriptInterface
    fun play() {
        getViewModel<ConfigSource>().postEvent(PlayEvent(JS))
    }

    @JavascriptInterface
    fun resume() {
        getViewModel<ConfigSource>().postEvent(ResumeVideoEvent(JS))
    }

    @JavascriptInterface
    fun setBackgroundColor(colorHex: String) {
        // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a named colour and throws
        // IllegalArgumentException otherwise. In that case no event is posted.
        colorHex.let(Color::parseColor).let {
            getViewModel<ConfigSource>().postEvent(BackgroundColorEvent(JS, it))
        }
    }

    @JavascriptInterface
    fun setHeight(i: Int) {
        // Only height is set here; setWidth sets only width.
        getViewModel<ConfigSource>().postEvent(SizeEvent(JS, height = i))
    }

    @JavascriptInterface
    fun setLeft(i: Int) {
        getViewModel<ConfigSource>().postEvent(MarginEvent(JS, left = i))
    }

    @JavascriptInterface
    fun setLoop(z: Boolean) {
        getViewModel<ConfigSource>().postEvent(LoopEvent(JS, z))
    }

    @JavascriptInterface
    fun setTop(i: Int) {
        getViewModel<ConfigSource>().postEvent(MarginEvent(JS, top = i))
    }

    @JavascriptInterface
    fun setVolume(i: Int) {
        // oldVolume is read before posting. For example, with volume 40, setVolume(70) posts new
        // 70 and old 40.
        getViewModel<ConfigSource>().postEvent(VolumeEvent(JS, newVolume = i, oldVolume = getVolume()))
    }

    @JavascriptInterface
    fun setWidth(i: Int) {
        getViewModel<ConfigSource>().postEvent(SizeEvent(JS, width = i))
    }

    @JavascriptInterface
    fun show() {
        getViewModel<ConfigSource>().postEvent(ShowVideoEvent(JS))
    }

    @JavascriptInterface
    fun unmute() {
        getViewModel<ConfigSource>().postEvent(SourceEvent(JS))
    }

    override fun attach(webView: WebView, webViewClient: WebViewClientImpl, viewModel: BaseAdViewModel) {
        // The parent attach runs first. The cast then throws ClassCastException if the view model
        // is not a ConfigSource.
        super.attach(webView, webViewClient, viewModel)
        viewModel as ConfigSource

        // Separate launches keep the config collection and the event collection from blocking each
        // other.
        viewModel.viewModelScope.launch {
            ConfigFlowCollectAction(viewModel, this@VideoJsBridge).run()
        }

        viewModel.viewModelScope.launch {
            // Events pass through FilteredCollector before VideoStateCollector receives them with
            // this bridge.
            viewModel.eventFlow.collect(
                FilteredCollector(
                    VideoStateCollector(
                        this@VideoJsBridge
                    )
                )
            )
        }

        // The mediator re-emits the event LiveData through MediatorCallback. Observation follows
        // the WebView's lifecycle owner and stops when that owner is destroyed.
        viewModel.event.let { liveData ->
            MediatorLiveData<NativeSourceEvent>().let { mediator ->
                mediator.addSource(liveData, FunctionObserver3(MediatorCallback(mediator)))
                // This throws NullPointerException unless the WebView sits in a view tree that has
                // a lifecycle owner.
                val owner = webView.findViewTreeLifecycleOwner()!!
                // Any emitted value that is not a NativeSourceEvent or null fails this cast.
                val function: (Any?) -> Unit = { VideoJsBridge.dispatchEvent(this, it as NativeSourceEvent?) }
                mediator.observe(
                    owner,
                    FunctionObserver2(function)
                )
            }
        }
    }

    companion object {

        fun dispatchEvent(thiz: VideoJsBridge, it: NativeSourceEvent?) {
            // A null event throws here; otherwise it is wrapped in TimeChangeEvent and handed to
            // the bridge's dispatchEvent.
            thiz.dispatchEvent(TimeChangeEvent(it!!))
        }
    }
}
