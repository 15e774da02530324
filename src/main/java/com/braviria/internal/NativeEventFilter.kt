/*
 * Forwards an event to the delegate only if its source is NATIVE and its exact runtime class is
 * listed in the filter's eventClasses. A subclass of a listed class is dropped.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class NativeEventFilter(
    private val delegate: FlowCollector<AdEvent>,
    private val filter: VideoJsBridge
) : FlowCollector<AdEvent> {

    override suspend fun emit(value: AdEvent) {
        if (value.source == EventSource.NATIVE && value::class in filter.eventClasses) {
            delegate.emit(value)
        }
    }
}
