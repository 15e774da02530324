package com.braviria.internal

/**
 * JS-sourced event with no payload.
 */
internal class JsErrorDefault : SourcedEvent(EventSource.JS)
