/*
 * Sends a loss report for an ad. The loss URL, the optional JSON payload and the tracker configs
 * go to a reporter built with the scope's repository and run on the shared dispatcher. Failures
 * are logged, not thrown.
 */
package com.braviria.internal

import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NotifyLossUrlAction(
    private val adManager: AdsCenterScope,
    private val adInfo: LossReason,
    private val lossUrl: String,
    private val trackers: List<LossUrlConfig>,
    private val payload: JSONObject?,
) {
    suspend fun execute() {
        try {
            val repository = adManager.repository
            withContext(CoroutineDispatchers.dispatcher.value) {
                LossReporter(repository, lossUrl, payload, trackers, adInfo).report()
            }
        } catch (exception: Exception) {
            AdsLogger.ADS.log(exception) { "NotifyLossUrl failed" }
        }
    }
}
