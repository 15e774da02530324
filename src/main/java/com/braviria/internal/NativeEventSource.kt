/*
 * Event with the NATIVE source type and no source name.
 */
package com.braviria.internal

internal class NativeEventSource : SourcedEvent(
    sourceType = AdSourceType.NATIVE,
    sourceName = null
)
