package com.braviria.internal

import com.huawei.hms.ads.identifier.AdvertisingIdClient

internal class RequestOaidAction(private val provider: OaidProvider) {

    @Suppress("ConvertLambdaToReference")
    suspend operator fun invoke(): AdIdInfo? {
        // Any failure is logged and returns null, leaving oaidInfo as it was. A null id is stored
        // as empty.
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(provider.context)
            provider.oaidInfo = AdIdInfo(info.isLimitAdTrackingEnabled, info.id.orEmpty())
            provider.oaidInfo
        } catch (e: Exception) {
            AdsLogger.CORE.error(e) { "Couldn't request OAID" }
            null
        }
    }
}
