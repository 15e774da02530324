/*
 * Looks up the advertising ID through Google Play services, stores the limit-tracking flag and ID
 * on the provider as cached info and returns that info; any exception is logged and yields null.
 */
package com.braviria.internal

import com.google.android.gms.ads.identifier.AdvertisingIdClient

internal class FetchAdvertisingIdAction(
    private val provider: AdvertisingIdProvider,
) {
    suspend fun execute(): AdIdInfo? {
        return try {
            val advertisingIdInfo = AdvertisingIdClient
                .getAdvertisingIdInfo(provider.context)
            provider.cachedInfo = AdIdInfo(
                advertisingIdInfo.isLimitAdTrackingEnabled, advertisingIdInfo.id.orEmpty(),
            )
            provider.cachedInfo
        } catch (exception: Exception) {
            AdsLogger.CORE.log(exception) { "Couldn't request GAID" }
            null
        }
    }
}
