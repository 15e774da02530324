package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

class JsEventFilter(private val downstream: FlowCollector<SourcedEvent>) : FlowCollector<SourcedEvent> {

    /**
     * Forwards only events whose source is JS; all others are dropped without notice.
     */
    override suspend fun emit(value: SourcedEvent) {
        if (value.source == EventSource.JS) {
            downstream.emit(value)
        }
    }
}
