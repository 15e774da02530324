package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

class TagFilter(private val downstream: FlowCollector<SourcedEvent>) : FlowCollector<SourcedEvent> {

    /**
     * Only NativeErrorEvent values with code GENERIC pass; every other event is dropped.
     */
    override suspend fun emit(value: SourcedEvent) {
        if (value is NativeErrorEvent) {
            if (value.errorCode == ErrorCode.GENERIC) {
                downstream.emit(value)
            }
        }

    }
}
