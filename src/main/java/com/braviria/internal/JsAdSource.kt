package com.braviria.internal

/**
 * Event marked as coming from the JS source.
 */
internal class JsAdSource : SourcedEvent(
    source = EventSource.JS
)
