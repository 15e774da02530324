/*
 * Loads one ad on the IO dispatcher and reports the result through a single callback. load sends
 * the request through AdRequestCoroutine with the ad service's repository. Cancellation goes up to
 * the caller; every other failure becomes an error passed to the callback.
 */
package com.braviria.internal

import com.braviria.ads.AdRequest
import com.braviria.ads.AptError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

internal class AdLoader(
    private val adService: AdsCenterScope,
    private val adCallback: AdRequestListener,
    private val request: AdRequest,
    private val callback: (AdInfo?, AptError?) -> Unit
) {

    suspend fun load() {
        try {
            // Unless cancelled, the callback runs exactly once: with the ad on success, or with an error.
            val adInfo = request(adService, adCallback, request)
            callback(adInfo, null)
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so this clause must stay above the generic
            // one. Otherwise cancellation would be reported as a load failure.
            throw e
        } catch (e: Exception) {
            // An AptError thrown directly, or wrapped as the cause, is passed on unchanged.
            // Anything else is wrapped in AdLoadException, which keeps the original as its cause.
            val loadError = when {
                e is AptError -> e
                e.cause is AptError -> e.cause as AptError
                else -> AdLoadException(e.message, e)
            }
            AdsLogger.ADS.log(e, loadFailedMessage)
            callback(null, loadError)
        }
    }

    private suspend fun request(
        adService: AdsCenterScope,
        adCallback: AdRequestListener,
        request: AdRequest
    ): AdInfo = withContext(CoroutineDispatchers.io.value) {
        AdRequestCoroutine(request, adCallback, adService.repository).run()
    }

    private companion object {
        private val loadFailedMessage = { "Couldn't load advertising" }
    }
}
