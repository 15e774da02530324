/*
 * Uploads a captured raw bid response to a configured endpoint, in the background. upload asks
 * BidResponseCaptureGate whether to proceed, and a non-null result supplies the upload URL. It
 * then launches post on the capture scope. post builds a JSON body from UploadBidResponseRequest,
 * sends it with Ktor's HttpClient, and records attempt, success and failure metrics tagged with
 * the ad format.
 */
package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.acm.MetricEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.ClientMetric
import com.moloco.sdk.internal.client_metrics_data.ClientMetricTag
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.requestTimeout
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class BidResponseUploaderImpl(
    private val httpClient: HttpClient,
    private val gate: BidResponseCaptureGate,
    private val publisherIdProvider: () -> String?,
    private val scope: CoroutineScope = BidResponseCaptureScopes.scope,
) : BidResponseUploader {
    override fun upload(
        rawBidResponse: String?,
        errorCode: Int,
        adFormatType: AdFormatType,
        metricsRecorder: MetricsRecorder,
    ): Job? {
        return try {
            // A null from the gate means the upload is skipped. A non-null config means every
            // check passed and one slot of the per-session cap is already reserved.
            val config = gate.evaluate(rawBidResponse) ?: return null
            // The gate already rejects null or blank input, so this only narrows the type to a
            // non-null String for post.
            val resolvedRawBidResponse = rawBidResponse ?: return null
            // The returned Job lets a caller wait for or cancel the upload. The network work runs
            // on the capture scope's dispatcher, not on the caller's thread.
            scope.launch {
                post(
                    config = config,
                    rawBidResponse = resolvedRawBidResponse,
                    errorCode = errorCode,
                    adFormatType = adFormatType,
                    metricsRecorder = metricsRecorder,
                )
            }
        } catch (e: Throwable) {
            // Any throw while evaluating or launching is logged and turned into null, so it never
            // reaches the ad-load code calling upload.
            MolocoLogger.error(TAG, "Failed to schedule bid response upload", e)
            null
        }
    }

    private suspend fun post(
        config: BidResponseCaptureConfig,
        rawBidResponse: String,
        errorCode: Int,
        adFormatType: AdFormatType,
        metricsRecorder: MetricsRecorder,
    ) {
        // The attempt is counted before any work. A finished upload therefore records an attempt
        // plus exactly one success or failure. A cancelled upload records only the attempt.
        recordMetric(metricsRecorder, ClientMetric.BidResponseUploadAttempt, adFormatType)
        try {
            // A blank id becomes null. With the default Json settings, a null that equals the
            // property default is left out of the encoded body.
            val publisherId = publisherIdProvider()?.takeIf { it.isNotBlank() }
            val request =
                UploadBidResponseRequest(
                    rawBidResponse = rawBidResponse,
                    errorCode = errorCode,
                    publisherId = publisherId,
                )
            val body = Json.encodeToString(request)
            MolocoLogger.info(
                TAG,
                "POST bid response → ${config.uploadUrl} " +
                    "(${rawBidResponse.length} chars, error_code=$errorCode)",
            )

            val response =
                httpClient.post {
                    method = HttpMethod.Post
                    url(config.uploadUrl)
                    setBody(body)
                    contentType(ContentType.Application.Json)
                    // NETWORK_TIMEOUT_MILLIS caps the request at 5 seconds. A timeout throws, and
                    // the generic Exception branch counts it as a failure.
                    requestTimeout(NETWORK_TIMEOUT_MILLIS)
                }
            val statusCode = response.status.value
            MolocoLogger.info(
                TAG,
                "Bid response upload response: $statusCode",
            )
            // Only 2xx counts as success. For example, 302 or 503 both record
            // BidResponseUploadFailure.
            if (statusCode in 200..299) {
                recordMetric(metricsRecorder, ClientMetric.BidResponseUploadSuccess, adFormatType)
            } else {
                recordMetric(metricsRecorder, ClientMetric.BidResponseUploadFailure, adFormatType)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the coroutine ends as cancelled instead of being
            // logged and counted as a failed upload.
            throw e
        } catch (e: Exception) {
            MolocoLogger.error(TAG, "Bid response upload failed", e)
            recordMetric(metricsRecorder, ClientMetric.BidResponseUploadFailure, adFormatType)
        }
    }

    /**
     * The SerialName values give the JSON body snake_case keys.
     */
    @Serializable
    private data class UploadBidResponseRequest(
        // The raw bid response, sent as a plain string.
        @SerialName("raw_bid_response")
        val rawBidResponse: String,
        // Ad-load error code associated with this bid response.
        @SerialName("error_code")
        val errorCode: Int,
        // Optional publisher id associated with the ad load.
        @SerialName("publisher_id")
        val publisherId: String? = null,
    )

    /**
     * The tag value is the enum constant's name in lowercase. For example, a constant named
     * FOO_BAR is sent as foo_bar.
     */
    private fun recordMetric(
        metricsRecorder: MetricsRecorder,
        metric: ClientMetric,
        adFormatType: AdFormatType,
    ) {
        metricsRecorder.record(
            MetricEvent(metric.metricName).withTag(
                ClientMetricTag.AdType.tagName,
                adFormatType.name.lowercase(),
            ),
        )
    }

    private companion object {
        const val NETWORK_TIMEOUT_MILLIS = 5_000L
        const val TAG = "BidResponseUploader"
    }
}
