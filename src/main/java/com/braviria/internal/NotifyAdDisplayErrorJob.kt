/*
 * Reports a display error for the ad's bid on the background dispatcher, using a copy of the
 * extras whose serverPayload is replaced by the ad's. Any exception is logged with a fixed message
 * and is not rethrown.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import kotlinx.coroutines.withContext

internal class NotifyAdDisplayErrorJob(
	private val error: AptError,
	private val request: AdInfo,
	private val repository: AdsCenterScope,
	private val config: Extras,
) {
	suspend fun run() {
		try {
			val bg = config.copy(
				serverPayload = request.serverPayload
			)
			withContext(CoroutineDispatchers.background.value) {
				ErrorDisplayReporter(repository.repository, request.idBid, error, bg).report()
			}
		} catch (e: Exception) {
			AdsLogger.ADS.error(e, ::failureMessage)
		}
	}

	private companion object {
		fun failureMessage() = "NotifyAdDisplayError failed"
	}
}
