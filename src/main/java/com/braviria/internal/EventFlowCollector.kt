/*
 * Forwards every value a flow emits to the bridge's onEvent, one call per event.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class EventFlowCollector(private val handler: AptMraidBridge) : FlowCollector<AnalyticsEvent2> {
    override suspend fun emit(value: AnalyticsEvent2) = handler.onEvent(value)
}
