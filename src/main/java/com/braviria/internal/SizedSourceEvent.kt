package com.braviria.internal

/**
 * Event that carries a source plus a width and a height.
 */
internal class SizedSourceEvent(
    source: AdSourceType,
    val width: Int,
    val height: Int
) : SourcedEvent(source)
