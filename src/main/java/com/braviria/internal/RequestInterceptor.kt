package com.braviria.internal

import io.ktor.util.pipeline.c_2

/**
 * Adapts the handler to the interceptor signature by wrapping the pipeline context in a holder.
 */
class RequestInterceptor(
    private val handler: suspend (PipelineContextHolder, Any) -> Unit
) {
    // The second argument is not forwarded; the handler gets the value read from the context.
    suspend fun intercept(pipelineContext: c_2, subject: Any) {
        handler(PipelineContextHolder(pipelineContext), pipelineContext.b())
    }
}
