package com.braviria.internal

/**
 * Event name is volumeChange; properties come from the event's height and width.
 */
internal class VolumeChangeEvent(event: SizedSourceEvent) : AnalyticsEvent2(NAME) {
    init {
        properties.put(OLD_VOLUME, event.height)
        properties.put(NEW_VOLUME, event.width)
    }

    companion object {
        const val NAME = "volumeChange"
        private const val OLD_VOLUME = "oldVolume"
        private const val NEW_VOLUME = "newVolume"
    }
}
