/*
 * Copies one network's response within a waterfall: load state as an integer, the mediated
 * network, the bidding flag, latency and credentials. It is built either from the MAX SDK object
 * or from JSON.
 */
package games.my.mrgs.applovin.internal

import com.applovin.mediation.MaxNetworkResponseInfo

import org.json.JSONException
import org.json.JSONObject

class NetworkResponseInfo {

    val adLoadState: Int
    val mediatedNetwork: MediatedNetworkInfo
    val isBidding: Boolean
    val latencyMillis: Long
    val credentials: JSONObject

    @Throws(JSONException::class)
    constructor(info: MaxNetworkResponseInfo) {
        // Stores the enum ordinal, so the number depends on the order of constants in the SDK's
        // load-state enum.
        adLoadState = info.adLoadState.ordinal
        mediatedNetwork = MediatedNetworkInfo(info.mediatedNetwork)
        isBidding = info.isBidding
        latencyMillis = info.latencyMillis
        val jsonObject = JSONObject()
        // Credentials come as a Bundle. Each key is copied into a JSONObject with put, which can
        // throw the declared JSONException.
        val keySet = info.credentials.keySet()
        for (key in keySet) {
            jsonObject.put(key, info.credentials.get(key))
        }
        credentials = jsonObject
    }

    override fun toString(): String {
        return "MRGSNetworkResponseInfo(" +
                "adLoadState=" + adLoadState +
                ", mediatedNetwork=" + mediatedNetwork +
                ", isBidding=" + isBidding +
                ", latencyMillis=" + latencyMillis +
                ')'
    }

    @Throws(JSONException::class)
    constructor(info: JSONObject) {
        adLoadState = info.optInt("adLoadState")
        // mediatedNetwork is required, and getJSONObject throws when it is missing. Missing
        // credentials become an empty object, and the other fields default to 0 or false.
        val mediatedNetworkJson = info.getJSONObject("mediatedNetwork")
        mediatedNetwork = MediatedNetworkInfo(mediatedNetworkJson)

        val credObj = info.optJSONObject("credentials")
        credentials = credObj ?: JSONObject()
        isBidding = info.optBoolean("isBidding")
        latencyMillis = info.optLong("latencyMillis")
    }
}
