package com.braviria.internal

/**
 * JS-sourced event with no payload.
 */
internal class AdShowSuccessEvent(source: AdSourceType = EventSource.JS) : SourcedEvent(source)
