package com.braviria.internal

import org.json.JSONObject

/** Where an event of the ad screen comes from: the ad's page (JS) or the SDK's own views. */
public enum class AdSourceType { JS, NATIVE }

internal typealias EventSource = AdSourceType

/** What an error event is about. */
public enum class EventSubtype { VOLUME, OPEN_URI, DOWNLOAD, ERROR, JS }

/** What a native event carries. */
public enum class EventCode { URL }

/** What a native error event is about, for the filters that pick errors by kind. */
public enum class ErrorCode { TAP_FAILED, GENERIC }

/** How bad a failure of the ad screen is. */
internal enum class ErrorLevel { ERROR, WARNING }

/** An event of the ad screen, passed between the page's bridges, the view model and the views. */
public abstract class AdEvent(public val source: AdSourceType, public val subtype: EventSubtype? = null)

/** An [AdEvent] that may carry an [EventCode]. */
public abstract class SourcedEvent(source: AdSourceType, code: EventCode? = null) : AdEvent(source) {
    internal constructor(sourceType: AdSourceType, sourceName: String?) : this(sourceType, null as EventCode?)
}

/** A message to the page: `<wrapper>.onEvent(name, data)`. */
internal open class AnalyticsEvent2(type: String) {
    val name = type
    val data = JSONObject()
    val payload get() = data
    val params get() = data
    val props get() = data
    val json get() = data
    val properties get() = data
}

internal class RenderStartEvent(source: AdSourceType = AdSourceType.NATIVE) : AdEvent(source)
internal class NativeRenderEvent : AdEvent(AdSourceType.NATIVE)
internal class NativeStateEvent : AdEvent(AdSourceType.NATIVE)
internal class RewardGrantedEvent(source: AdSourceType) : AdEvent(source)
internal class ShowVideoEvent(source: AdSourceType) : AdEvent(source)
internal class PlayEvent(source: AdSourceType) : AdEvent(source)
internal class ResumeVideoEvent(source: AdSourceType) : AdEvent(source)
internal class PauseVideoEvent(source: AdSourceType) : AdEvent(source)
internal class SizeEvent(source: AdSourceType, val width: Int? = null, val height: Int? = null) : AdEvent(source)
internal class MarginEvent(source: AdSourceType, val top: Int? = null, val left: Int? = null) : AdEvent(source)
internal class PlaybackCompletedEvent(source: AdSourceType) : AdEvent(source)
internal class PlaybackFinishedEvent(source: AdSourceType) : AdEvent(source)
internal class VideoReadyEvent : AdEvent(AdSourceType.NATIVE)

/** The screen's orientation or the display's rotation changed. */
internal class OrientationChangedEvent(val orientation: Orientation, val exactOrientation: LoadState) :
    AdEvent(AdSourceType.NATIVE)

internal typealias OrientationChange = OrientationChangedEvent

/** A failure of the ad screen's player or views, at its [level]. */
internal class ViewErrorEvent(error: AdsException, val level: ErrorLevel) :
    NativeErrorEvent(error, EventSubtype.ERROR)

internal typealias ErrorReport = NativeErrorEvent

/** The page's report that showing the ad failed. */
internal class AdShowErrorInfo(code: Int, message: String, val failingUrl: String?) :
    AdsException(code, message), UrlAptError {
    override val url: String? get() = failingUrl
}

internal typealias JsError = AdShowErrorInfo

/** An ad page event opening an URL. */
internal class OpenExternalEvent(val url: String)
internal class OpenJsEvent(val url: String)

/** Errors of the ad screen's player and views. */
internal typealias LoadException = AdRenderException
internal class LoopException(cause: Exception) : AdsException(10024, "Couldn't change player loop", cause)
internal class VolumeException(cause: Exception) : AdsException(10025, "Couldn't change player volume", cause)
internal class PlaybackException(what: Int, extra: Int) :
    AdsException(10026, "Video playback failed, what: $what, extra: $extra") {
    val description: String get() = message
}

internal typealias MuteException = MuteFailedException
internal typealias UnmuteException = PlayerUnmuteException
internal typealias ResumeException = VideoResumeException
internal typealias PauseException = VideoPauseException
internal typealias TapException = TapEmulationException

/** The failure behind [this] when it only wraps one, as an execution of a task does. */
internal fun Exception.asCause(): Exception =
    ((this as? java.util.concurrent.ExecutionException)?.cause as? Exception) ?: this
