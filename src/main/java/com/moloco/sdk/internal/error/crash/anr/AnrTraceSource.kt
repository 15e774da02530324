/*
 * Declares a source of trace requests, each carrying process metadata and a lambda that opens its
 * trace stream when invoked.
 */
package com.moloco.sdk.internal.error.crash.anr

import java.io.InputStream

internal interface AnrTraceSource {
    class TraceRequest(
        val processId: Int,
        val timestampMs: Long,
        val version: Int,
        val tracePath: String?,
        val openTraceStream: () -> InputStream,
    )

    fun readTrace(
        limit: Int,
    ): List<TraceRequest>
}
