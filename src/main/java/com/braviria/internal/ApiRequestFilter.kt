package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class ApiRequestFilter(
    private val downstream: FlowCollector<Pair<*, ApiRequest>>,
): FlowCollector<Pair<*, ApiRequest>> {
    /**
     * Drops dry-run requests; all others pass downstream in order.
     */
    override suspend fun emit(value: Pair<*, ApiRequest>) {
        if (!value.second.dryRun) {
            downstream.emit(value)
        }
    }
}
