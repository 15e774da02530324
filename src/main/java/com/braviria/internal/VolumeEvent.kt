package com.braviria.internal

/**
 * Event that carries a source plus the new and the old volume.
 */
internal class VolumeEvent(
    source: AdSourceType,
    val newVolume: Int,
    val oldVolume: Int
) : SourcedEvent(source)
