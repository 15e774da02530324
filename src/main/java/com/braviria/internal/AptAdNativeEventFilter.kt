/*
 * Forwards an event only when its source is NATIVE and its runtime class is among the bridge's
 * supported types; all others are dropped.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class AptAdNativeEventFilter(
    private val downstream: FlowCollector<AdEvent>,
    private val config: AptAdJsBridge
) : FlowCollector<AdEvent> {
    override suspend fun emit(value: AdEvent) {
        if (value.source == EventSource.NATIVE && config.supportedEventTypes.contains(value::class)) {
            downstream.emit(value)
        }
    }
}
