/*
 * Sends one pending request with a Ktor client. The request is enriched with app data and a
 * request id, turned into an HttpRequestBuilder, adjusted by the caller's handler and executed;
 * the response and the original request are then passed to responseFactory. Any exception is
 * logged, converted by HttpRequestSender2.toApiException, reported to the error listener and
 * rethrown as the converted error.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement

internal class HttpRequestSender(
    private val httpClient: HttpClient,
    private val enricher: InitRequestBuilder,
    private val requestFactory: RequestBuilder,
    private val responseFactory: HttpRequestSender2,
    private val onErrorDetectListener: HttpErrorDetectedReference,
) {

    suspend fun send(
        originRequest: PendingRequest,
        handler: HttpRequestBuilder.() -> Unit = {}
    ) = run {
        // Declared outside the try so the catch can report the enriched request when enrichment
        // succeeded, and fall back to the original request otherwise.
        var apiRequest: PendingRequest? = null
        try {
            apiRequest = InitRequestBuilder.withRequestId(enricher.applyAppData(originRequest))
            val builder = requestFactory.createRequest(apiRequest)
            // The handler runs after the factory has built the request, so settings the caller
            // makes here override the factory's.
            builder.handler()
            val response = HttpStatement(builder, httpClient).execute()
            responseFactory.sendRequest(originRequest, response)
        } catch (ex: Exception) {
            AdsLogger.NETWORK.error(ex) { requestErrorMessage() }
            val error = HttpRequestSender2.toApiException(ex)
            onErrorDetectListener(request = apiRequest ?: originRequest, error = error)
            throw error
        }
    }

    companion object {
        private fun requestErrorMessage() = "Couldn't make message request"
    }
}
