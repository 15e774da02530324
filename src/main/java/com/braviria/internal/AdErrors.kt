package com.braviria.internal

import com.braviria.ads.AptError

/** The errors that a load or a show of an ad ends with, each with its code. */
internal class LoadFailedError : AdsException(10001, "Couldn't load advertising, cause: SDK is not initialized")

internal class UnsupportedDeviceError : AdsException(10002, "Couldn't load advertising, cause: WebView is not available")

internal class AlreadyShowingError : AdsException(10003, "The advertising is already showing")

internal class AlreadyFinishedError : AdsException(10004, "The advertising is already shown")

internal class ErroredStateError : AdsException(10005, "The advertising failed before")

internal class NotLoadedError : AdsException(10009, "The advertising is not loaded")

internal class ShowErrorMessage(message: String) : AdsException(10010, message)

internal class AdLoadException(message: String?, cause: Throwable) :
    AdsException(10016, "Couldn't load advertising, cause: ${message ?: cause}", cause)

/** The ad screen could not start; the ad's show fails with it. */
internal class ActivityError(cause: Throwable) :
    AdsException(10017, "Couldn't start advertising activity, cause: ${cause.message ?: cause}", cause)

/** An error that names the URL it happened on. */
internal interface UrlAptError {
    val url: String?
}
