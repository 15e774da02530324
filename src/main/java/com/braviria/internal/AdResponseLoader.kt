/*
 * Fetches a response and parses it as an ad. A result that is not a JSONObject fails the cast.
 */
package com.braviria.internal

import org.json.JSONObject

internal suspend fun fetchAdResponse(fetchResult: FetchResult): AdResponse {
    val json = fetchResult.fetch()
    return AdResponse(json as JSONObject)
}
