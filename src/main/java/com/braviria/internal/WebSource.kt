package com.braviria.internal

/**
 * A SourcedEvent whose ad source type is chosen by the caller.
 */
class WebSource(source: AdSourceType) : SourcedEvent(source)
