/*
 * Holds resume state for the owner's collectEnvironment. On resume it stores the result, sets
 * label's sign bit, and re-enters collectEnvironment with this object as its continuation. The
 * request, headers, params, url and body fields are not touched here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.braviria.internal

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RequestEnrichmentContinuation(
    private val owner: InitRequestBuilder,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) {

    var request: Any? = null
    var headers: Map<*, *>? = null
    var params: Map<*, *>? = null
    var url: String? = null
    var body: Map<*, *>? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        with(owner) {
            this@RequestEnrichmentContinuation.result = result
            // The or keeps the low bits, so a label of 2 becomes -2147483646.
            this@RequestEnrichmentContinuation.label = this@RequestEnrichmentContinuation.label or Int.MIN_VALUE
            collectEnvironment(this@RequestEnrichmentContinuation)
        }
}
