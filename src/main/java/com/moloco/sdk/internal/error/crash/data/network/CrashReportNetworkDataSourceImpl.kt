/*
 * Posts crash envelopes on the IO dispatcher and turns each HTTP outcome into a SendResult. send
 * compresses the body and attaches the envelope content type and an optional auth header. It then
 * passes the response to parseResponse, which calls parseRetryAfter for 429 replies. The clock is
 * injected as nowMillis, so date-form Retry-After values are measured against a current time that
 * can be controlled.
 */
package com.moloco.sdk.internal.error.crash.data.network

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.DispatcherProvider
import com.moloco.sdk.internal.scheduling.defaultDispatcherProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeout
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.withContext

/**
 * Sends a Sentry envelope, gzipped when compression succeeds, via an HttpClient POST
 * and maps the response to a [SendResult]. Failures are logged and reported as
 * [SendResult.Unknown]; cancellation is rethrown.
 */
internal class CrashReportNetworkDataSourceImpl(
    private val httpClient: HttpClient,
    private val dsn: String? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val dispatcherProvider: DispatcherProvider = defaultDispatcherProvider()
) : CrashReportNetworkDataSource {

    override suspend fun send(url: String, body: ByteArray): SendResult =
        withContext(dispatcherProvider.io) {
            try {
                // A gzip failure is swallowed here. The request still goes out with the
                // uncompressed body, and the log line omits the gzip size.
                val gzipped = runCatching { gzip(body) }.getOrNull()
                val gzipInfo = if (gzipped != null) ", gzip ${gzipped.size} bytes" else ""
                MolocoLogger.info(
                    tag,
                    "POST crash envelope → $url (${body.size} bytes$gzipInfo, auth=${dsn != null})"
                )
                val response = httpClient.post(url) {
                    setBody(gzipped ?: body)
                    // Content-Encoding is set only for the compressed payload, so the raw fallback
                    // is sent without claiming compression.
                    if (gzipped != null) header(HttpHeaders.ContentEncoding, "gzip")
                    contentType(ContentType.parse(SENTRY_ENVELOPE_MIME))
                    dsn?.let { header("X-Sentry-Auth", it) }
                    requestTimeout(TIMEOUT_MS)
                }
                MolocoLogger.info(tag, "Crash envelope response: ${response.status.value} from $url")
                parseResponse(response)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                MolocoLogger.error(tag, "Crash report POST failed", e)
                SendResult.Unknown
            }
        }

    // Order matters here: 429 is tested before the 400..499 range, so it yields RateLimited rather
    // than ClientError. For example, 404 gives ClientError(404), while 503 or a 3xx status gives
    // Unknown.
    private fun parseResponse(response: HttpResponse): SendResult = when (val status = response.status.value) {
        in 200..299 -> SendResult.Success
        429 -> SendResult.RateLimited(
            retryAfterMillis = parseRetryAfter(response.headers[HttpHeaders.RetryAfter])
        )
        in 400..499 -> SendResult.ClientError(status)
        else -> SendResult.Unknown
    }

    /**
     * Parses the `Retry-After` response header into a delay in milliseconds, never
     * negative. The header may carry either a delta in seconds (`60`, `1.5`) or an
     * HTTP-date (`Wed, 21 Oct 2015 07:28:00 GMT`).
     * Returns `null` when the header is absent or unparseable.
     */
    internal fun parseRetryAfter(value: String?): Long? {
        val raw = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Numeric values are seconds and may be fractional. "1.5" becomes 1500 ms, and "-5" gives
        // -5000, which is clamped to 0.
        raw.toDoubleOrNull()?.let { seconds ->
            return (seconds * 1000).toLong().coerceAtLeast(0)
        }
        return try {
            // Locale.US makes English day and month names parse on any device. A date already in
            // the past yields 0 after clamping.
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            val date = format.parse(raw) ?: return null
            (date.time - nowMillis()).coerceAtLeast(0)
        } catch (e: Exception) {
            null
        }
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(bytes.size / 2)
        // use closes the gzip stream, which writes the final block and trailer. Reading out before
        // the close would give a truncated archive.
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    companion object {
        private const val SENTRY_ENVELOPE_MIME = "application/x-sentry-envelope"
        private const val TIMEOUT_MS = 10_000L
        private val tag: String = "CrashReportNetworkDataSource"
    }
}
