package com.braviria.internal

import org.json.JSONObject

internal object JsonResponseParser {

    suspend fun parseJsonObject(
        result: FetchResult
    ): JsonPayload {
        // The cast throws when the body is not a JSON object.
        val obj = result.readJson() as JSONObject
        return JsonPayload(obj)
    }

}
