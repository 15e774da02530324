/*
 * Holds a copy of a MAX ad waterfall: its name, test name, latency, and the response of each
 * network it tried. It can be built either from the MAX SDK object or from a JSON object, so the
 * same type serves native callbacks and JSON-string callbacks.
 */
package games.my.mrgs.applovin.internal

import com.applovin.mediation.MaxAdWaterfallInfo

import org.json.JSONException
import org.json.JSONObject

class AdWaterfallInfo {

    val name: String
    val testName: String
    val latencyMillis: Long
    val networkResponses: ArrayList<NetworkResponseInfo>

    @Throws(JSONException::class)
    constructor(info: MaxAdWaterfallInfo) {
        name = info.name
        testName = info.testName
        latencyMillis = info.latencyMillis
        val source = info.networkResponses
        // The list is presized to the source count and keeps the responses in the order the SDK
        // gives them.
        val list = ArrayList<NetworkResponseInfo>(source.size)
        for (networkCommunicator in source) {
            list.add(NetworkResponseInfo(networkCommunicator))
        }
        networkResponses = list
    }

    override fun toString(): String {
        return "MRGSAdWaterfallInfo(" +
                "name='" + name + '\'' +
                ", testName='" + testName + '\'' +
                ", latencyMillis=" + latencyMillis +
                ", networkResponseInfos=" + networkResponses +
                ')'
    }

    @Throws(JSONException::class)
    constructor(info: JSONObject) {
        name = info.optString("name")
        testName = info.optString("testName")
        latencyMillis = info.optLong("latencyMillis")
        // Unlike the opt reads above, getJSONArray throws JSONException when networkResponses is
        // missing, so the whole parse fails. A missing name or testName becomes an empty string,
        // and a missing latency becomes 0.
        val waterfallInfoArray = info.getJSONArray("networkResponses")
        val list = ArrayList<NetworkResponseInfo>()
        val size = waterfallInfoArray.length()
        for (i in 0 until size) {
            val responseJson = waterfallInfoArray.getJSONObject(i)
            list.add(NetworkResponseInfo(responseJson))
        }
        networkResponses = list
    }
}
