package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class FilteringFlowCollector(
    private val upstream: FlowCollector<AdEvent>,
    private val predicate: (AdEvent) -> Boolean,
) : FlowCollector<AdEvent> {

    /**
     * Events that fail the predicate are dropped. Passing events are forwarded in order.
     */
    override suspend fun emit(value: AdEvent) {
        if (predicate(value)) {
            upstream.emit(value)
        }
    }
}
