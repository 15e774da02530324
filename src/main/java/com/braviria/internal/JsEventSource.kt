package com.braviria.internal

/**
 * enabled stays on this class and is not passed to SourcedEvent.
 */
internal class JsEventSource(val enabled: Boolean) : SourcedEvent(
    sourceType = AdSourceType.JS,
    sourceName = null
)
