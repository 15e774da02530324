/*
 * Wraps a fetch result in a JsonResponse; a non-JSONObject result makes the cast throw.
 */
package com.braviria.internal

import org.json.JSONObject

internal object JsonResponses {

    suspend fun fetchJson(
        result: FetchResult
    ): JsonResponse {
        val responseString = result.fetch() as JSONObject
        return JsonResponse(jsonObject = responseString)
    }
}
