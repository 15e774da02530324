/*
 * Defines an ad-ended event whose source is always JavaScript.
 */
package com.braviria.internal

internal class AdEndedEvent : SourcedEvent(
    source = EventSource.JS
)
