/*
 * Logs outgoing HTTP requests and their failures when the composite logger is enabled, then
 * continues the pipeline. parseBody fills a list of log lines for the chosen header names and may
 * return replacement content. When it does, the pipeline proceeds with that content instead of the
 * original body.
 */
package com.braviria.internal

import io.ktor.http.content.OutgoingContent
import java.util.TreeSet

internal class HttpLoggingLambda(
    private val headerNames: TreeSet<String>,
    private val pluginContext: io.ktor.client.plugins.api.d_2
) {
    suspend operator fun invoke(context: PipelineContextHolder, request: w5.f_2) {
        // Returns before any body parsing, so a disabled logger adds no request handling.
        if (!CompositeLogger.instance.isEnabled) {
            return
        }
        val requests = mutableListOf<String>()
        val content: OutgoingContent? = parseBody(headerNames, pluginContext, request, requests)
        // The lines are joined into one log entry only when parseBody produced at least one.
        if (requests.isNotEmpty()) {
            AdsLogger.NETWORK.log { requests.joinLines() }
        }
        // A failed call is logged and rethrown
        try {
            if (content != null) {
                context.context.proceedWith(content)
            } else {
                context.context.proceed()
            }
        } catch (e: Throwable) {
            AdsLogger.NETWORK.log(e) { request.formatFailure() }
            throw e
        }
    }

    private companion object {
        private fun MutableList<String>.joinLines() = joinToString(separator = "\n")

        private fun w5.f_2.formatFailure(): String = "<-- HTTP FAILED: ${j()}"
    }
}
