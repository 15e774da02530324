package com.braviria.internal

/**
 * [ConfigCollector] collects the sending queue's failed requests and reports each through [EventTracker.trackNetworkError].
 */
internal class ConfigCollector(private val tracker: EventTracker) {

    /**
     * Suspends while collecting the errors flow.
     */
    suspend fun collectQueue() {
        tracker.sendingQueue.errors.collect { (message, error) -> tracker.trackNetworkError(message, error) }
    }
}
