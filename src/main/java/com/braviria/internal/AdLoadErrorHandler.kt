/*
 * Turns a failed ad load into reports for a placement. The error is wrapped in an
 * AdDownloadException, with any download URL kept in the display extras. An error display report,
 * a CACHE_ERROR loss report and a CacheFileCheckJob then run one after another on the background
 * dispatcher.
 */
package com.braviria.internal

import kotlinx.coroutines.withContext

@PublishedApi
internal class AdLoadErrorHandler(
    private val error: Exception,
    private val placement: String,
    private val adInfo: AdInfo,
    private val cache: PrefetchManager
) {
    @PublishedApi
    internal suspend fun handle() {
        val unpackedThrowable: Throwable = error
        // Example: a DownloadException with a cause is reported as that cause, with its URL kept.
        // Any other exception is wrapped unchanged, with a null URL.
        val url = if (unpackedThrowable is DownloadException) unpackedThrowable.url else null
        // Only a DownloadException is replaced by its cause
        val error = AdDownloadException(
            placement,
            if (unpackedThrowable is DownloadException) unpackedThrowable.cause ?: unpackedThrowable else unpackedThrowable
        )
        val displayExtras = Extras(url = url, serverPayload = adInfo.serverPayload)
        withContext(CoroutineDispatchers.background.value) { ErrorDisplayReporter(cache, adInfo.idBid, error, displayExtras).report() }
        withContext(CoroutineDispatchers.background.value) {
            LossReporter(cache, placement, adInfo.serverPayload, adInfo.lossUrls, LossReason.CACHE_ERROR).report()
        }
        withContext(CoroutineDispatchers.background.value) { CacheFileCheckJob(cache, placement).execute() }
    }
}
