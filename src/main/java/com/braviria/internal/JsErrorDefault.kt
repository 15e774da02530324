package com.braviria.internal

/**
 * JS-sourced event with no payload.
 */
internal class JsErrorDefault(source: AdSourceType = EventSource.JS) : SourcedEvent(source)
