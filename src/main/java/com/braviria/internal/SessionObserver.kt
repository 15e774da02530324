package com.braviria.internal

internal class SessionObserver(private val coordinator: AdController) {
    /**
     * Collects lifecycleState into a SessionStateCollector; returning Nothing, it never returns
     * normally.
     */
    suspend fun observe(): Nothing = lifecycleState.collect(SessionStateCollector(coordinator))
}
