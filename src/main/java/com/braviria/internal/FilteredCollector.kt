/*
 * Wraps a downstream collector and forwards only NativeErrorEvent values whose subtype is ERROR,
 * dropping nulls and every other event.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class FilteredCollector(
    private val downstream: FlowCollector<AdEvent?>
) : FlowCollector<AdEvent?> {

    override suspend fun emit(value: AdEvent?) {
        if (value is NativeErrorEvent && value.subtype == EventSubtype.ERROR) {
            downstream.emit(value)
        }
    }
}
