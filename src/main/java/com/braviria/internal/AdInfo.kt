/*
 * Holds one bid's ad settings, filled once from an AdInfoBuilder lambda that runs in the init
 * block. The lists and the server payload are copied out of the builder, so later changes to the
 * builder or to its payload do not reach the AdInfo.
 */
package com.braviria.internal

import org.json.JSONObject

internal class AdInfo(val idBid: String, val type: AdType, builder: AdInfoBuilder.() -> Unit) {
    val price: Double = 0.0
    val assets: List<AssetContext>
    val withOmidSdk: Boolean
    val enabled: Boolean
    val skippable: Boolean
    val minFreeRam: Long
    val minFreeHeap: Long
    val minBannerVisibilityPercent: Int
    val lossUrls: List<LossUrlConfig>
    val serverPayload: JSONObject?

    init {
        AdInfoBuilder().apply(builder)
            .let {
                assets = it.assets.toList()
                withOmidSdk = it.withOmidSdk
                enabled = it.enabled
                skippable = it.skippable
                minFreeRam = it.minFreeRam
                minFreeHeap = it.minFreeHeap
                minBannerVisibilityPercent = it.minBannerVisibilityPercent
                lossUrls = it.lossUrls.toList()
                // Round-trips through the JSON string to get a separate JSONObject; a null payload
                // stays null.
                serverPayload = it.serverPayload?.let { json -> JSONObject(json.toString()) }
            }
    }

    override fun toString(): String {
        return "AdInfo(idBid='$idBid', type=$type, price=$price, assets=$assets, lossUrls=$lossUrls, withOmidSdk=$withOmidSdk, minBannerVisibilityPercent=$minBannerVisibilityPercent, serverPayload=$serverPayload, minFreeRam=$minFreeRam, minFreeHeap=$minFreeHeap)"
    }
}
