/*
 * Downloads a URL into a file and prepares GET statements with per-request timeout and retry
 * settings. download runs CacheFileLoader on the IO dispatcher. On failure it deletes the file if
 * the loader created it, then rethrows as DownloadException. prepareAndDownload only builds the
 * statement, configured so that non-success responses throw, both timeouts equal timeoutMs, and
 * retries happen immediately.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetryConfig
import io.ktor.client.plugins.HttpRetryDelayContext
import io.ktor.client.plugins.HttpRetryShouldRetryContext
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.retry
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.isSuccess
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

internal class FileDownloader(val httpClient: HttpClient) {

    suspend fun download(url: URL, file: File, retries: Int, timeoutMs: Long) {
        // CacheFileLoader sets this flag when it creates the file, so cleanup deletes only a file
        // that this call created.
        val isCreated = Ref.BooleanRef()
        try {
            withContext(CoroutineDispatchers.io.value) { CacheFileLoader(file, isCreated, this@FileDownloader, url, retries, timeoutMs).load() }
        } catch (exception: Exception) {
            // Removes a partially written file so later readers never see truncated content.
            if (isCreated.element && file.exists()) {
                FileUtils.deleteFile(file)
            }
            // Cancellation is rethrown unchanged so coroutine cancellation still propagates, and
            // an existing DownloadException is not wrapped twice.
            if (exception is CancellationException || exception is DownloadException) {
                throw exception
            } else {
                throw DownloadException(url.toString(), exception)
            }
        }
    }

    /**
     * The request is not sent here; it runs when the caller executes the returned HttpStatement.
     */
    suspend fun prepareAndDownload(
        url: URL,
        retries: Int,
        timeoutMs: Long
    ): HttpStatement {
        val result = httpClient.prepareGet(url) {
            configurePrepareGet(timeoutMs, retries, this)
        }
        return result
    }

    private fun configurePrepareGet(
        timeoutMs: Long,
        retries: Int,
        request: HttpRequestBuilder
    ) {
        // With expectSuccess set, a non-2xx response throws instead of returning normally.
        request.expectSuccess = true
        request.timeout({
            configureTimeout(timeoutMs, this)
        })
        request.retry({
            configureRetry(retries, this)
        })
    }

    private fun configureTimeout(
        timeoutMs: Long,
        timeout: HttpTimeoutConfig
    ) {
        // The socket timeout is not set here, so the client's own setting applies.
        timeout.requestTimeoutMillis = timeoutMs
        timeout.connectTimeoutMillis = timeoutMs
    }

    private fun configureRetry(
        retries: Int,
        config: HttpRequestRetryConfig
    ) {
        // maxRetries counts extra attempts; for example, retries = 2 allows up to three requests.
        config.maxRetries = retries
        config.retryIf(block = shouldRetryResponse)
        config.retryOnExceptionIf(block = shouldRetryOnException)
        config.delayMillis(block = retryDelay)
    }

    private companion object {
        /**
         * Retries on any non-2xx status.
         */
        private val shouldRetryResponse: HttpRetryShouldRetryContext.(HttpRequest, HttpResponse) -> Boolean =
            { _, resp ->
                !resp.status.isSuccess()
            }
        /**
         * Retries on any Exception, but not on an Error.
         */
        private val shouldRetryOnException: HttpRetryShouldRetryContext.(HttpRequestBuilder, Throwable) -> Boolean =
            { _, it ->
                it is Exception
            }

        // Retries immediately, without waiting between attempts.
        private val retryDelay: HttpRetryDelayContext.(Int) -> Long = {
            0L
        }
    }
}
