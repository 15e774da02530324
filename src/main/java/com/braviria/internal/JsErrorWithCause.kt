package com.braviria.internal

/**
 * JS-sourced event that carries the JsError behind it.
 */
internal class JsErrorWithCause(val error: JsError) : SourcedEvent(EventSource.JS)
