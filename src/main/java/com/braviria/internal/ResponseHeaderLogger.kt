package com.braviria.internal

import io.ktor.client.statement.HttpResponse
import java.util.TreeSet

/**
 * Logs the selected response headers and proceeds with the parsed
 * response when it differs from the original one.
 * This class provides the logic that is used in
 * Ktor response interceptor.
 */
internal class ResponseHeaderLogger(
    private val headerNames: TreeSet<String>,
    private val plugin: io.ktor.client.plugins.api.d_2,
) : RequestHandler {

    private fun joinLines(it: List<String>) = it.joinToString(separator = "\n")

    override suspend operator fun invoke(
        pipelineHolder: PipelineContextHolder,
        response: HttpResponse,
    ) {
        // Returns before parsing when logging is off, so the response is then never replaced.
        if (!CompositeLogger.instance.isEnabled) return
        val messages = ArrayList<String>()
        val result = ResponseParser.parseHeaders(headerNames, plugin, response, messages)
        if (messages.isNotEmpty()) {
            AdsLogger.NETWORK.log { joinLines(messages) }
        }
        // Proceeds with the parsed response only when it is not equal to the original one;
        // otherwise the pipeline keeps the original untouched.
        if (result != response) {
            pipelineHolder.pipelineContext.proceedWith(result)
        }
    }

}
