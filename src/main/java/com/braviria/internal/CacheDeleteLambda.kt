/*
 * Runs a cache file check over the given cache directory and logs, rather than propagates, any
 * Exception it throws.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope

internal class CacheDeleteLambda(
    private val cacheStore: AdsCenterScope,
    private val cacheDir: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Throwables that are not Exceptions, such as Errors, still propagate to the caller.
        try {
            CacheFileCheckJob(cacheStore.repository, cacheDir).execute()
        } catch (e: Exception) {
            AdsLogger.ADS.log(e) { formatDeleteError(cacheDir) }
        }
    }

    companion object {
        private fun formatDeleteError(label: String): String = "Couldn't delete advertising cache: $label"
    }
}
