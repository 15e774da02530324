/*
 * Reports a lost bid: report() tracks an "ad_loss" event with the bid id and optional server
 * payload, then queues one request per LossUrlConfig on the hub's sending queue.
 */
package com.braviria.internal

import com.braviria.internal.AppUtils.toMap
import java.net.URL
import org.json.JSONObject

internal class LossReporter(
    private val hub: PrefetchManager,
    private val bidId: String,
    private val payload: JSONObject?,
    private val losses: List<LossUrlConfig>,
    private val lossReason: LossReason
) {
    companion object {
        /**
         * Copies each config's rules onto its request: acceptOnly2xx false lets any status code be
         * accepted, and maxRetries caps the attempts.
         */
        private fun PendingRequest.configureLossRequest(lossConfig: LossUrlConfig) {
            acceptsAnyStatusCode = !lossConfig.acceptOnly2xx
            maxAttempts = lossConfig.maxRetries
        }
    }

    suspend fun report() {
        val params = mutableMapOf<String, Any>("idBid" to bidId)
        if (payload != null) {
            params["serverPayload"] = payload.toMap()
        }
        hub.eventTracker.track(AnalyticsEvent("ad_loss", params))

        for (lossConfig in losses) {
            // The [LOSS_REASON] placeholder becomes the reason's code before the URL is parsed.
            val url = lossConfig.url.toString().replace("[LOSS_REASON]", lossReason.code.toString())
            hub.sendingQueue.enqueue(ConfigRequestFactory.url(URL(url)) { configureLossRequest(lossConfig) })
        }
    }
}
