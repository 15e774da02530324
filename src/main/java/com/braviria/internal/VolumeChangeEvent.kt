package com.braviria.internal

/**
 * Event name is volumeChange; properties come from the event's old and new volume.
 */
internal class VolumeChangeEvent(event: VolumeEvent) : AnalyticsEvent2(NAME) {
    init {
        properties.put(OLD_VOLUME, event.oldVolume)
        properties.put(NEW_VOLUME, event.newVolume)
    }

    companion object {
        const val NAME = "volumeChange"
        private const val OLD_VOLUME = "oldVolume"
        private const val NEW_VOLUME = "newVolume"
    }
}
