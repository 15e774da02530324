/*
 * Forwards request pairs downstream, except requests marked as dry runs, which are dropped without
 * notice.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class ApiRequestFilter(
    private val downstream: FlowCollector<Pair<*, PendingRequest>>,
): FlowCollector<Pair<*, PendingRequest>> {
    override suspend fun emit(value: Pair<*, PendingRequest>) {
        if (!value.second.dryRun) {
            downstream.emit(value)
        }
    }
}
