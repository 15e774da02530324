/*
 * Turns a communicator Bundle or an AdInfo into the attribute maps that AppLovinEventSubscriber
 * passes to EventTracker. Each map gets an ad_type derived from the ad format. The map for loaded
 * revenue also embeds the waterfall as a single JSON string. The two string entry points parse
 * JSON ad info into an AdInfo and route it to the same subscriber methods the MAX listener
 * interfaces use.
 */
package games.my.mrgs.applovin.internal

import android.os.Bundle

import games.my.mrgs.MRGSLog
import games.my.mrgs.applovin.MRGSAppLovin
import games.my.mrgs.internal.ValueUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object AppLovinUtils {

    @JvmStatic
    fun toCommunicatorMap(bundle: Bundle): HashMap<String, Any> {
        val adInfoMap = HashMap<String, Any>()
        // getString with a default returns the empty string both for a missing key and for a
        // stored null, so none of these values is null.
        ValueUtils.putIfNotNull(adInfoMap, "id", bundle.getString("id", ""))
        ValueUtils.putIfNotNull(adInfoMap, "creative_id", bundle.getString("creative_id", ""))
        ValueUtils.putIfNotNull(adInfoMap, "max_ad_unit_id", bundle.getString("max_ad_unit_id", ""))
        ValueUtils.putIfNotNull(adInfoMap, "third_party_ad_placement_id", bundle.getString("third_party_ad_placement_id", ""))
        ValueUtils.putIfNotNull(adInfoMap, "network_placement", bundle.getString("network_placement", ""))
        ValueUtils.putIfNotNull(adInfoMap, "ad_format", bundle.getString("ad_format", ""))
        ValueUtils.putIfNotNull(adInfoMap, "revenue_event", bundle.getString("revenue_event", ""))
        // The Bundle key precision is stored as revenue_precision, the name the AdInfo maps also
        // use, and country_code is stored as revenue_country_code.
        ValueUtils.putIfNotNull(adInfoMap, "revenue_precision", bundle.getString("precision", ""))
        ValueUtils.putIfNotNull(adInfoMap, "revenue_country_code", bundle.getString("country_code", ""))
        ValueUtils.putIfNotNull(adInfoMap, "custom_sdk_network_name", bundle.getString("custom_sdk_network_name", ""))
        ValueUtils.putIfNotNull(adInfoMap, "video_view", bundle.getString("video_view", ""))
        ValueUtils.putIfNotNull(adInfoMap, "user_segment", bundle.getString("user_segment", ""))

        val adFormat = bundle.getString("ad_format", "")
        // The match ignores case but must be exact. For example, "rewarded" gives rewarded_video
        // and "INTER" gives interstitial. "BANNER", an empty format, or anything else gives other.
        ValueUtils.putIfNotNull(adInfoMap, "ad_type",
                if ("REWARDED".equals(adFormat, ignoreCase = true))
                    "rewarded_video"
                else if ("INTER".equals(adFormat, ignoreCase = true))
                    "interstitial"
                else
                    "other"
        )
        return adInfoMap
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun toAdInfoMap(info: AdInfo): HashMap<String, Any> {
        val adInfoMap = HashMap<String, Any>()
        ValueUtils.putIfNotNull(adInfoMap, "ad_unit_id", info.adUnitId)
        ValueUtils.putIfNotNull(adInfoMap, "ad_format", info.adFormat)
        ValueUtils.putIfNotNull(adInfoMap, "network_name", info.networkName)
        ValueUtils.putIfNotNull(adInfoMap, "network_placement", info.networkPlacement)
        ValueUtils.putIfNotNull(adInfoMap, "placement", info.placement)
        // Latency, revenue, precision and the DSP fields are converted with toString. For example,
        // a revenue of 0.015 is stored as the string "0.015".
        ValueUtils.putIfNotNull(adInfoMap, "request_latency_millis", info.requestLatencyMillis.toString())
        ValueUtils.putIfNotNull(adInfoMap, "creative_id", info.creativeId)
        ValueUtils.putIfNotNull(adInfoMap, "ad_review_creative_id", info.adReviewCreativeId)
        ValueUtils.putIfNotNull(adInfoMap, "revenue", info.revenue.toString())
        ValueUtils.putIfNotNull(adInfoMap, "revenue_precision", info.revenuePrecision.toString())
        ValueUtils.putIfNotNull(adInfoMap, "dsp_name", info.dspName.toString())
        ValueUtils.putIfNotNull(adInfoMap, "dsp_id", info.dspId.toString())

        val adFormat = info.adFormat
        ValueUtils.putIfNotNull(adInfoMap, "ad_type",
                if ("REWARDED".equals(adFormat, ignoreCase = true))
                    "rewarded_video"
                else if ("INTER".equals(adFormat, ignoreCase = true))
                    "interstitial"
                else
                    "other"
        )

        val waterfall = info.waterfall
        // Without a waterfall, the map has no waterfall key at all. With one, the whole structure
        // is flattened into a single JSON string value.
        if (waterfall != null) {
            val waterfallJson = JSONObject()
            waterfallJson.putOpt("name", waterfall.name)
            waterfallJson.putOpt("test_name", waterfall.testName)
            // The waterfall latency is written as a string, while the latency of each response
            // below stays a number.
            waterfallJson.putOpt("latency_millis", waterfall.latencyMillis.toString())

            val networkResponseInfos = JSONArray()
            val source = waterfall.networkResponses
            val size = source.size
            for (i in 0 until size) {
                val info2 = source[i]
                val networkResponseInfoJson = JSONObject()
                // putOpt skips null values. adLoadState is an integer, which is the enum ordinal
                // when the response was built from the SDK object. Credentials is the JSON object
                // held by NetworkResponseInfo.
                networkResponseInfoJson.putOpt("ad_load_state", info2.adLoadState)
                networkResponseInfoJson.putOpt("credentials", info2.credentials)
                networkResponseInfoJson.putOpt("is_bidding", info2.isBidding)
                networkResponseInfoJson.putOpt("latency_millis", info2.latencyMillis)

                val mediatedNetworkJson = JSONObject()
                val mediatedNetwork = info2.mediatedNetwork
                mediatedNetworkJson.putOpt("name", mediatedNetwork.name)
                mediatedNetworkJson.putOpt("adapter_class_name", mediatedNetwork.adapterClassName)
                mediatedNetworkJson.putOpt("adapter_version", mediatedNetwork.adapterVersion)
                mediatedNetworkJson.putOpt("sdk_version", mediatedNetwork.sdkVersion)

                networkResponseInfoJson.putOpt("mediated_network", mediatedNetworkJson)
                networkResponseInfos.put(networkResponseInfoJson)
            }
            // Responses are appended in list order, so the JSON array keeps the waterfall order.
            waterfallJson.putOpt("network_response_infos", networkResponseInfos)
            ValueUtils.putIfNotNull(adInfoMap, "waterfall", waterfallJson.toString())
        }
        return adInfoMap
    }

    @JvmStatic
    fun toRevenueMap(info: AdInfo): HashMap<String, Any> {
        val adInfoMap = HashMap<String, Any>()
        ValueUtils.putIfNotNull(adInfoMap, "max_ad_unit_id", info.adUnitId)
        ValueUtils.putIfNotNull(adInfoMap, "ad_format", info.adFormat)
        ValueUtils.putIfNotNull(adInfoMap, "network_placement", info.networkPlacement)
        ValueUtils.putIfNotNull(adInfoMap, "placement", info.placement)
        ValueUtils.putIfNotNull(adInfoMap, "creative_id", info.creativeId)
        // Here revenuePrecision is stored without toString, unlike in toAdInfoMap, so it keeps
        // whatever type AdInfo exposes.
        ValueUtils.putIfNotNull(adInfoMap, "revenue_precision", info.revenuePrecision)

        val adFormat = info.adFormat
        ValueUtils.putIfNotNull(adInfoMap, "ad_type",
                if ("REWARDED".equals(adFormat, ignoreCase = true))
                    "rewarded_video"
                else if ("INTER".equals(adFormat, ignoreCase = true))
                    "interstitial"
                else
                    "other"
        )

        return adInfoMap
    }

    // The ad info arrives as a JSON string.
    @JvmStatic
    fun onAdLoaded(value: String) {
        try {
            // JSONObject throws on malformed text. That, or any failure while building the AdInfo
            // or casting, is logged, and the event is dropped.
            val adInfo = AdInfo(JSONObject(value))
            val wrapper = MRGSAppLovin.getInstance() as FallbackAppLovin
            (wrapper.delegate as? AppLovinEventSubscriber)?.handleAdLoaded(adInfo)
        } catch (e: Throwable) {
            MRGSLog.error("MRGSAppLovinUnity#onAdLoad failed, cause: " + e)
        }
    }

    @JvmStatic
    fun onAdRevenuePaid(value: String) {
        try {
            // Paid revenue goes through handleAdRevenuePaid, so it is still dropped there while
            // the paid revenue listener is disabled.
            val adInfo = AdInfo(JSONObject(value))
            val wrapper = MRGSAppLovin.getInstance() as FallbackAppLovin
            (wrapper.delegate as? AppLovinEventSubscriber)?.handleAdRevenuePaid(adInfo)
        } catch (e: Throwable) {
            MRGSLog.error("MRGSAppLovinUnity#onAdRevenuePaid failed, cause: " + e)
        }
    }
}
