package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.internal.MolocoLogger
import java.util.concurrent.atomic.AtomicInteger

/**
 * Eligibility checks for uploading a captured bid response, kept in one place.
 */
internal class BidResponseCaptureGate(
    private val configProvider: () -> BidResponseCaptureConfig,
    private val random: () -> Double = Math::random,
) {
    /**
     * Never reset, so the cap counts reservations over this gate instance's lifetime.
     */
    private val uploadCount = AtomicInteger(0)

    /**
     * Decide whether this bid response should be uploaded.
     *
     * Passing all checks reserves one slot of the per-session upload cap. Only the reason for a
     * skip is logged, never the raw bid response.
     *
     * @param rawBidResponse Raw serialized bid response.
     * Returns the effective config when upload should proceed, or `null` when it should be skipped.
     */
    fun evaluate(rawBidResponse: String?): BidResponseCaptureConfig? {
        if (rawBidResponse.isNullOrBlank()) {
            return skip("no raw bid response captured")
        }

        // The config is read on every call, so a later config change applies to the next
        // evaluation.
        val config = configProvider()

        if (!config.enabled) {
            return skip("disabled; init response had no bid_response_collection_config")
        }

        if (config.uploadUrl.isBlank()) {
            return skip("enabled but upload_url is blank")
        }

        val draw = random()
        // Math.random draws from [0.0, 1.0). A rate of 0.0 skips every upload and 1.0 passes every
        // one. A rate of 0.25 passes about one in four.
        if (draw >= config.sampleRate) {
            return skip("sampled out (draw=$draw, sample_rate=${config.sampleRate})")
        }

        // The cap is checked last, so disabled or sampled-out calls never use up a slot.
        if (!tryReserveUpload(config.maxUploadsPerSession)) {
            return skip("cap of ${config.maxUploadsPerSession} reached")
        }

        return config
    }

    // Atomically reserve one upload slot against the per-session cap, so concurrent callers can't
    // double-publish past the cap.
    private fun tryReserveUpload(limit: Int): Boolean {
        // On a lost race the count is re-read and retried. With a limit of 10, at most 10 calls
        // ever succeed. A limit of 0 or less always fails.
        var current = uploadCount.get()
        while (true) {
            if (current >= limit) return false
            if (uploadCount.compareAndSet(current, current + 1)) return true
            current = uploadCount.get()
        }
    }

    private fun skip(reason: String): BidResponseCaptureConfig? {
        MolocoLogger.debug(TAG, "Skipping bid response upload: $reason")
        return null
    }

    private companion object {
        private const val TAG = "BidResponseCaptureGate"
    }
}
