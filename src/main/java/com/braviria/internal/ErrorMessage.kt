/*
 * Builds an "error" analytics event whose payload holds an error code and message, given directly
 * or taken from a NativeErrorEvent.
 */
package com.braviria.internal

internal class ErrorMessage : AnalyticsEvent2 {

	internal constructor(errorMessage: String, code: Int) : super("error") {
		payload.put("errorCode", code)
		payload.put("error", errorMessage)
	}

	internal constructor(event: NativeErrorEvent) : this(event.error.message, event.error.code)
}
