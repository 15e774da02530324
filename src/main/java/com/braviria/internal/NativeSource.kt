package com.braviria.internal

/**
 * A SourcedEvent fixed to the NATIVE ad source type.
 */
class NativeSource : SourcedEvent(AdSourceType.NATIVE)
