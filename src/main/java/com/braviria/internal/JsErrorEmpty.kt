package com.braviria.internal

/**
 * JS-sourced event with no payload.
 */
internal class JsErrorEmpty : SourcedEvent(EventSource.JS)
