package com.braviria.internal

/**
 * JS-sourced event with no payload.
 */
internal class AdStartedEvent(source: AdSourceType = EventSource.JS) : SourcedEvent(source)
