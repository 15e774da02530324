/*
 * Turns an ad-view failure into one "error_ad_view" analytics event holding the bid id, error code
 * and message, plus the URL when the error is a UrlAptError and the ad's server payload, sent
 * through the hub's event tracker.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import com.braviria.internal.AppUtils.toMap

internal class AdViewErrorReporter(
    private val ad: AdInfo,
    private val error: AptError,
    private val payload: Extras,
    private val hub: PrefetchManager,
) {
    suspend fun report() {
        val idBid = ad.idBid
        val serverPayload = ad.serverPayload
        val code = error.code
        val message = error.message
        val url = (error as? UrlAptError)?.url
        val payload = payload.copy(url = url, serverPayload = serverPayload)
        val extras = hub.eventTracker

        val params = mutableMapOf<String, Any>(
            "idBid" to idBid,
            "errorCode" to code,
            "errorReason" to message
        )
        // Optional keys are added only when non-null, so the map never holds null values.
        payload.isHardwareAccelerated?.let { params["deviceAppHardwareAcceleration"] = it }
        payload.serverPayload?.let { params["serverPayload"] = it.toMap() }
        payload.url?.let { params["url"] = it }

        extras.track(AnalyticsEvent("error_ad_view", params))
    }
}
