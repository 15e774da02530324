package com.braviria.internal

/**
 * Pairs an ad source with an index, and only index is exposed as a property.
 */
@PublishedApi
internal class SourceWithIndex(source: AdSourceType, val index: Int) : AdEvent(source)
