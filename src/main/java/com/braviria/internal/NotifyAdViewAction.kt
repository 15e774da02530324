/*
 * Runs the ad start signal task for the ad info and extras on the shared dispatcher, logging any
 * exception instead of passing it up.
 */
package com.braviria.internal

import kotlinx.coroutines.withContext

internal class NotifyAdViewAction(
    private val adManager: AdsCenterScope,
    private val adViewInfo: AdInfo,
    private val adEvent: Extras,
) {
    suspend fun execute() {
        try {
            val repository = adManager.repository
            withContext(CoroutineDispatchers.dispatcher.value) { AdStartSignalTask(adViewInfo, adEvent, repository).run() }
        } catch (exception: Exception) {
            AdsLogger.ADS.log(exception) { "NotifyAdView failed" }
        }
    }
}
