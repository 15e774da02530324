/*
 * Records that an ad started showing. It tracks an ad_view event keyed by the bid id, then drops
 * an empty marker file into that bid's folder under the service's ads directory. Failures while
 * writing the file are logged and never reach the caller.
 */
package com.braviria.internal

import com.braviria.internal.AppUtils.toMap
import java.io.File

internal class AdStartSignalTask(
    private val adData: AdInfo,
    private val adResponse: Extras,
    private val service: PrefetchManager
) {
    suspend fun run() {
        val bidId = adData.idBid
        // The response extras are copied with the payload taken from adData, so the event carries
        // the bid's own server payload.
        val extras = adResponse.copy(serverPayload = adData.serverPayload)
        val eventTracker = service.eventTracker
        val map = mutableMapOf<String, Any>("idBid" to bidId)
        // The hardware acceleration flag and the payload are added only when non-null, so the map
        // may hold just idBid.
        extras.isHardwareAccelerated?.let { value ->
            map["deviceAppHardwareAcceleration"] = value
        }
        val serverPayload = extras.serverPayload
        if (serverPayload != null) {
            map["serverPayload"] = serverPayload.toMap()
        }
        // The event is tracked before the file work, so it is sent even when the marker cannot be
        // written.
        eventTracker.track(AnalyticsEvent("ad_view", map))
        try {
            val dir = File(service.adsDir, bidId)
            val file = File(dir, "ads_start_signal")
            // createNewFile returns false when the marker already exists, and throws when the bid
            // folder is missing, which the catch below handles.
            val isCreated = file.createNewFile()
            AdsLogger.ADS.log { createdMessage(isCreated, bidId) }
        } catch (e: Exception) {
            AdsLogger.ADS.log(e) {
                couldNotCreateMessage(bidId)
            }
        }
    }

    companion object {
        private fun createdMessage(isCreated: Boolean, bidId: String): String {
            return "ad start signal was created $isCreated for $bidId"
        }

        private fun couldNotCreateMessage(bidId: String): String {
            return "Couldn't create ad start signal for $bidId"
        }
    }
}
