package com.braviria.internal

class SessionObserver(private val coordinator: AdController) {
    /**
     * Returns Nothing: collection ends only by cancellation or an exception.
     */
    suspend fun observe(): Nothing = LifecycleWatcher.lifecycleState.collect(SessionStateCollector(coordinator))
}
