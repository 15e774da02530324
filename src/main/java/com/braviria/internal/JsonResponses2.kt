/*
 * Fetches the result and wraps the fetched value in a CacheResponse.
 */
package com.braviria.internal

internal suspend fun FetchResult.fetchJson() = CacheResponse(fetch())
