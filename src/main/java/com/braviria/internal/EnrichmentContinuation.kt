/*
 * Holds resume state for the owner's applyAppData. On resume it stores the result, sets label's
 * sign bit, and re-enters applyAppData with null and this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.braviria.internal

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class EnrichmentContinuation(
    private val owner: InitRequestBuilder,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) {

    var request: PendingRequest? = null
    var headers: Map<*, *>? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        with(owner) {
            this@EnrichmentContinuation.result = result
            // The or keeps the low bits, so a label of 1 becomes -2147483647.
            this@EnrichmentContinuation.label = this@EnrichmentContinuation.label or Int.MIN_VALUE
            applyAppData(null, this@EnrichmentContinuation)
        }
}
