package com.braviria.internal

import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Whether the page of the ad's WebView has loaded. */
internal enum class WebpageState { LOADED }

/** The page bridge of the MRAID calls; it only passes the SDK's events to the page's APTMraid. */
internal class AptMraidBridge : JsBridge("APTMraidAndroid", "APTMraid")

/** Native errors of the ad's view model, for the page. */
internal typealias BridgeEventSink = FilteredCollector

/** Hands the events that are there on. */
internal class BridgeEventForwarder(private val downstream: FlowCollector<AdEvent>) : FlowCollector<AdEvent?> {
    override suspend fun emit(value: AdEvent?) {
        if (value != null) downstream.emit(value)
    }
}

/** Tells the page of the native events that [bridge] supports, under their names. */
internal class ModelStateSync(private val viewModel: BaseAdViewModel, private val bridge: AptAdJsBridge) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.eventFlow.collect(AptAdNativeEventFilter({ event ->
            bridge.dispatchEvent(AnalyticsEvent2(event::class.java.simpleName).apply {
                when (event) {
                    is NativeUrlRequestEvent -> data.put("url", event.url)
                    is NativeUrlTrackEvent -> data.put("url", event.url)
                    is UriNativeEvent -> data.put("url", event.url.toString())
                    is ErrorEvent -> data.put("error", event.error?.message)
                }
            })
        }, bridge))
    }
}

/** Tells the page of the native errors of the video. */
internal class VideoStateCollector(private val bridge: VideoJsBridge) : FlowCollector<AdEvent?> {
    override suspend fun emit(value: AdEvent?) {
        if (value is NativeErrorEvent) bridge.dispatchError(ErrorMessage(value))
    }
}

/** Tells the page of the video's state changes. */
internal class EventFilterState(private val bridge: VideoJsBridge) : FlowCollector<AdEvent> {
    override suspend fun emit(value: AdEvent) {
        when (value) {
            is NativeVisibilityEvent -> StartEvent(value)
            is NativeFlagValueEvent -> StopEvent(value)
            is VolumeEvent -> VolumeChangeEvent(value)
            is SizeEvent -> SizeChangeEvent(value)
            is MarginEvent -> PositionChangeEvent(value)
            is BackgroundColorEvent -> BackgroundColorChangeMessage(value)
            is NativeSourceEvent -> TimeChangeEvent(value)
            else -> AnalyticsEvent2(value::class.java.simpleName)
        }.let(bridge::dispatchEvent)
    }
}

/** Relays each value of a source to [mediator]. */
internal class MediatorCallback(private val mediator: MediatorLiveData<NativeSourceEvent>) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        mediator.value = value as? NativeSourceEvent
    }
}
