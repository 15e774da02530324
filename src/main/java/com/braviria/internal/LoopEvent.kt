/*
 * Event with the given source type, no source name, and an enabled flag.
 */
package com.braviria.internal

internal class LoopEvent(source: AdSourceType, val enabled: Boolean) : SourcedEvent(
    sourceType = source,
    sourceName = null
)
