/*
 * Declares an event type that records which ad source raised it.
 */
package com.braviria.internal

/**
 * Callers omitting the source get AdSourceType.JS.
 */
internal class ClickThroughEvent(source: AdSourceType = AdSourceType.JS) : SourcedEvent(source)
