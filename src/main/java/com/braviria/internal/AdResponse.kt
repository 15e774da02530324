/*
 * Parses one ad's JSON into read-only fields, and rejects the whole response when its show flag is
 * false. Required keys throw when absent, and optional keys fall back to defaults.
 */
package com.braviria.internal

import org.json.JSONObject

internal class AdResponse(json: JSONObject) : JsonResponse(json) {
    val idBid: String
    val enableOMSdk: Boolean
    val viewShowStatusBar: Boolean
    val grantReward: Boolean
    val minFreeRam: Long
    val minFreeAppRam: Long
    val serverPayload: JSONObject?
    val cache: List<HttpAssetInfo>
    val lossUrl: List<LossUrlConfig>
    val minAdViewPct: Int

    init {
        // This is checked before any other field is read, so a hidden ad fails at once. A missing
        // show key throws as well.
        if (!json.getBoolean("show")) {
            throw IllegalStateException("This ad can't be shown.")
        }
        idBid = json.getString("idBid")
        enableOMSdk = json.optBoolean("enableOMSdk", false)
        viewShowStatusBar = json.optBoolean("viewShowStatusBar", false)
        grantReward = json.optBoolean("grantReward", true)
        // Both RAM limits are -1 when their key is absent.
        minFreeRam = json.optLong("minFreeRam", -1L)
        minFreeAppRam = json.optLong("minFreeAppRam", -1L)
        serverPayload = json.optJSONObject("serverPayload")

        // The cache array is required, so a missing one throws. The lossUrl array below may be
        // absent and then stays empty.
        cache = buildList {
            val cacheArr = json.getJSONArray("cache")
            for (i in 0 until cacheArr.length()) {
                add(HttpAssetInfo(cacheArr.getJSONObject(i)))
            }
        }
        lossUrl = buildList {
            val lossUrlArray = json.optJSONArray("lossUrl")
            if (lossUrlArray != null) {
                for (i in 0 until lossUrlArray.length()) {
                    add(LossUrlConfig(lossUrlArray.getJSONObject(i)))
                }
            }
        }
        // Clamped to a percentage: 150 becomes 100 and -5 becomes 0.
        minAdViewPct = json.optInt("minAdViewPct", 0).coerceIn(0, 100)
    }
}
