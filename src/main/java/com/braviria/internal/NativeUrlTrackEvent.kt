/*
 * Native URL-code event that differs from NativeUrlRequestEvent only by its class.
 */
package com.braviria.internal

internal class NativeUrlTrackEvent(val url: String) : SourcedEvent(source = EventSource.NATIVE, code = EventCode.URL)
