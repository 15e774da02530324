/*
 * Collects JS events from a flow and passes each one to the bridge, in order.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class AnalyticsEventCollector(
    private val bridge: AptAdJsBridge,
) : FlowCollector<JsEvent> {
    override suspend fun emit(value: JsEvent) {
        bridge.onEvent(value)
    }
}
