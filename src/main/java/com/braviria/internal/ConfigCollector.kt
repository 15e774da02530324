package com.braviria.internal

/**
 * [ConfigCollector] collects the sending queue's flow and forwards it to [ConfigUpdateHandler].
 */
internal class ConfigCollector(private val tracker: EventTracker) {

    /**
     * Reads queueFlow's value once and suspends while collecting that flow; a later replacement
     * flow is not picked up.
     */
    suspend fun collectQueue() {
        tracker.sendingQueue.queueFlow
            .value
            .collect(ConfigUpdateCollector(ConfigUpdateHandler(tracker)))
    }
}
