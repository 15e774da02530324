/*
 * Starts the app's startup work: it fetches remote config, records the install time once, clears
 * unconsumed adverts, prefetches resources, drains the event tracker's config queue, then starts
 * collecting and observing components on the given scope.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppStartupAction(
    private val components: AdController,
    private val scope: CoroutineScope
) {
    suspend fun run() {
        components.configManager.launch { RemoteConfigFetcher(components.configManager).fetch() }

        with(components.appInfo) {
            if (prefsProvider.value.contains("appInstallTimestamp").not()) {
                // The install time is written only while the key is absent, so this runs on first
                // launch only.
                val committed = prefsProvider.value.edit()
                    .putLong(
                        "appInstallTimestamp",
                        System.currentTimeMillis()
                    )
                    .commit()
                // commit is synchronous, so a failed write skips the install event and leaves the
                // key absent for the next startup to retry.
                if (committed) { components.eventTracker.track(AnalyticsEvent("install")) }
            }
        }

        components.adsCenter.launch { DeleteUnconsumedAdvertsLambda(components.adsCenter)() }

        components.adsCenter.launch { PrefetchResourcesLambda(components.adsCenter)() }

        components.eventTracker.launch { ConfigCollector(components.eventTracker).collectQueue() }

        scope.launch { components.collect() }

        // observe runs on the observer dispatcher; collect keeps the scope's own context.
        scope.launch(context = CoroutineDispatchers.observer.value) { components.observe() }
    }
}
