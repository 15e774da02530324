package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class FilterJsFlow(private val upstream: FlowCollector<AdEvent>) : FlowCollector<AdEvent> {

    /**
     * Only JS-sourced events reach upstream. All others are dropped.
     */
    override suspend fun emit(value: AdEvent) {
        if (value.source == AdSourceType.JS) {
            upstream.emit(value)
        }
    }
}
