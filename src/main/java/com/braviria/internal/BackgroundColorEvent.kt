package com.braviria.internal

/**
 * Pairs an ad source with a colour, and only color is exposed as a property.
 */
@PublishedApi
internal class BackgroundColorEvent(source: AdSourceType, val color: Int) : AdEvent(source)
