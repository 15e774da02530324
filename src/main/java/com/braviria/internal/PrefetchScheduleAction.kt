/*
 * Fetches the prefetch config, then starts an async download on the io dispatcher for each cache
 * entry and awaits every one before returning.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class PrefetchScheduleAction(private val owner: PrefetchManager) {

    suspend fun run(scope: CoroutineScope) {
        val request = ConfigRequestFactory.create(configName = "prefetch")

        val prefetchConfig = owner.restClient.send(request).fetchJson()

        // Without remote config, downloads use 2 retries and a 60000 ms timeout.
        val retries = owner.config.remoteConfig?.prefetchFileRequestRetries ?: 2
        val timeout = owner.config.remoteConfig?.prefetchFileRequestTimeout ?: 60000L

        // If cacheEntries is a list, map starts every async before the first await, so downloads
        // overlap. Awaiting in order rethrows a failure when its deferred is reached.
        prefetchConfig
            .cacheEntries
            .map { asset ->
                scope.async(context = CoroutineDispatchers.io.value) {
                    PrefetchDownloadAction(
                        asset = asset,
                        manager = owner,
                        retryCount = retries,
                        timeoutMillis = timeout
                    ).run()
                }
            }
            .forEach { it.await() }
    }
}
