/*
 * Wraps a fetched result in a JsonResponse. A result that is not a JSONObject fails the cast.
 */
package com.braviria.internal

import org.json.JSONObject

internal object JsonResponseParser {

    suspend fun parseJsonObject(
        result: FetchResult
    ): JsonResponse {
        val obj = result.fetch() as JSONObject
        return JsonResponse(obj)
    }

}
