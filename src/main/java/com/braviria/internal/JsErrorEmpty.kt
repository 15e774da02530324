package com.braviria.internal

/**
 * JS-sourced event with no payload.
 */
internal class JsErrorEmpty(source: AdSourceType = EventSource.JS) : SourcedEvent(source)
