/*
 * Wraps each incoming event in an ErrorMessage and forwards it downstream.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorEventMapper(
    private val downstream: FlowCollector<ErrorMessage>
) : FlowCollector<AdEvent> {

    override suspend fun emit(value: AdEvent) {
        // Any AdEvent that is not an ErrorReport throws ClassCastException here.
        value as ErrorReport
        downstream.emit(ErrorMessage(value))
    }
}
