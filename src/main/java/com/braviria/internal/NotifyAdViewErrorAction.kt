/*
 * Reports an ad view error, together with its ad info and extras, through the repository of the
 * ads center scope. The report runs on the shared dispatcher, and exceptions are only logged.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import kotlinx.coroutines.withContext

internal class NotifyAdViewErrorAction(
    private val error: AptError,
    private val adViewInfo: AdInfo,
    private val adManager: AdsCenterScope,
    private val adEvent: Extras,
) {
    suspend fun execute() {
        try {
            val repository = adManager.repository
            withContext(CoroutineDispatchers.dispatcher.value) {
                AdViewErrorReporter(adViewInfo, error, adEvent, repository).report()
            }
        } catch (exception: Exception) {
            AdsLogger.ADS.log(exception) { "NotifyAdViewError failed" }
        }
    }
}
