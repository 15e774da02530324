/*
 * Captures one ad's details as a read-only snapshot, built either from an AppLovin MAX ad or from
 * a JSON object. Both constructors fill the same fields. The JSON path reads with opt getters, so
 * absent keys become empty strings, 0 or 0.0 instead of throwing. The MAX path copies the SDK
 * values as they are. toString prints every field for logging.
 */
package games.my.mrgs.applovin.internal

import com.applovin.mediation.MaxAd
import org.json.JSONException
import org.json.JSONObject

class AdInfo {
    val adUnitId: String?
    val adFormat: String
    val networkName: String
    val networkPlacement: String?
    val placement: String?
    val requestLatencyMillis: Long
    val creativeId: String?
    val adReviewCreativeId: String?
    val revenue: Double
    val revenuePrecision: String?
    val dspName: String?
    val dspId: String?
    val waterfall: AdWaterfallInfo?

    @Throws(JSONException::class)
    constructor(source: MaxAd) {
        adUnitId = source.adUnitId
        // Stores the format's label text, not the format object.
        adFormat = source.format.label
        networkName = source.networkName
        networkPlacement = source.networkPlacement
        placement = source.placement
        requestLatencyMillis = source.requestLatencyMillis
        creativeId = source.creativeId
        adReviewCreativeId = source.adReviewCreativeId
        revenue = source.revenue
        revenuePrecision = source.revenuePrecision
        dspName = source.dspName
        dspId = source.dspId
        // Stays null when the ad reports no waterfall.
        waterfall = source.waterfall?.let { AdWaterfallInfo(it) }
    }

    constructor(source: JSONObject) {
        // optString turns a missing adUnitId into an empty string, so this field is never null
        // when built from JSON.
        adUnitId = source.optString("adUnitId")
        adFormat = source.optString("adFormat")
        networkName = source.optString("networkName")
        networkPlacement = source.optString("networkPlacement")
        placement = source.optString("placement")
        // The JSON key is latencyMillis, not the property name.
        requestLatencyMillis = source.optLong("latencyMillis")
        creativeId = source.optString("creativeId")
        dspName = source.optString("dspName")
        // A missing or non-numeric revenue reads as 0.0.
        revenue = source.optDouble("revenue", 0.0)
        revenuePrecision = source.optString("revenuePrecision")
        // The JSON form carries no DSP id or ad review creative id.
        dspId = ""
        adReviewCreativeId = ""
        // A waterfall that cannot be parsed is left unset.
        waterfall = try {
            // Only a present waterfallInfo object is parsed; a missing key gives null without
            // reaching the catch.
            source.optJSONObject("waterfallInfo")?.let { AdWaterfallInfo(it) }
        } catch (e: Exception) {
            null
        }
    }

    override fun toString(): String {
        // Only adFormat and networkName are quoted.
        return "MRGSAdInfo(" +
                "adUnitId=$adUnitId, " +
                "adFormat='$adFormat', " +
                "networkName='$networkName', " +
                "networkPlacement=$networkPlacement, " +
                "placement=$placement, " +
                "requestLatencyMillis=$requestLatencyMillis, " +
                "creativeId=$creativeId, " +
                "adReviewCreativeId=$adReviewCreativeId, " +
                "revenue=$revenue, " +
                "revenuePrecision=$revenuePrecision, " +
                "dspName=$dspName, " +
                "dspId=$dspId, " +
                "waterfall=$waterfall" +
                ")"
    }
}
