/*
 * Forwards only NativeErrorEvent instances whose error code is GENERIC to the downstream
 * collector; every other event, including other error codes, is dropped.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

class TagFilter(private val downstream: FlowCollector<AdEvent>) : FlowCollector<AdEvent> {

    override suspend fun emit(value: AdEvent) {
        if (value is NativeErrorEvent) {
            if (value.errorCode == ErrorCode.GENERIC) {
                downstream.emit(value)
            }
        }

    }
}
