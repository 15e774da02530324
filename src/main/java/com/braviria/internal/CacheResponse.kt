/*
 * Parses the "cache" array of a JSON response into a read-only list with one HttpAssetInfo per
 * element, in array order.
 */
package com.braviria.internal

import org.json.JSONObject

internal class CacheResponse(json: JSONObject) : JsonResponse(json) {

    /**
     * getJSONArray throws JSONException when "cache" is missing or is not an array. An empty array
     * gives an empty list.
     */
    val cacheEntries = mutableListOf<HttpAssetInfo>().apply {
        json.getJSONArray("cache").run {
            for (i in 0 until length()) {
                add(HttpAssetInfo(getJSONObject(i)))
            }
        }
    }.toList()

}
