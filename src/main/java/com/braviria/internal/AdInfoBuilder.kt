package com.braviria.internal

import org.json.JSONObject

/** One file of an ad, downloaded into the ad's cache directory. */
internal typealias AssetContext = HttpAssetInfo

/** The fields of an [AdInfo] while it is being built from the server's answer. */
internal class AdInfoBuilder {
    val assets: MutableList<AssetContext> = mutableListOf()
    var withOmidSdk: Boolean = false
    var enabled: Boolean = false
    var skippable: Boolean = false
    var minFreeRam: Long = -1L
    var minFreeHeap: Long = -1L
    var minBannerVisibilityPercent: Int = 0
    val lossUrls: MutableList<LossUrlConfig> = mutableListOf()
    var serverPayload: JSONObject? = null
}
