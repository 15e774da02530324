/*
 * Sends an error_ad_display analytics event through the session's event tracker. The event always
 * carries the bid id and the error code and message. It adds hardware acceleration, server payload
 * and URL only when those details are not null.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import com.braviria.internal.AppUtils.toMap

internal class ErrorDisplayReporter(
    private val session: PrefetchManager,
    private val bidId: String,
    private val error: AptError,
    private val details: Extras
) {

    suspend fun report() {
        val tracker = session.eventTracker
        val eventParams: MutableMap<String, Any> = mutableMapOf(
            "idBid" to bidId,
            "errorCode" to error.code,
            "errorReason" to error.message
        )
        details.isHardwareAccelerated?.let { value ->
            eventParams["deviceAppHardwareAcceleration"] =
                value
        }
        // The server payload is converted with toMap before it is put into the parameters.
        details.serverPayload?.let { params ->
            eventParams["serverPayload"] =
                params.toMap()
        }
        details.url?.let { value -> eventParams["url"] = value }
        tracker.track(
            AnalyticsEvent(
                "error_ad_display",
                eventParams
                            )
        )
    }
}
