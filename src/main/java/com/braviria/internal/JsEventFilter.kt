/*
 * Passes on to the downstream collector only events whose source is JS and silently drops all
 * others.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

class JsEventFilter(private val downstream: FlowCollector<AdEvent>) : FlowCollector<AdEvent> {

    override suspend fun emit(value: AdEvent) {
        if (value.source == EventSource.JS) {
            downstream.emit(value)
        }
    }
}
