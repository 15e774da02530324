package com.braviria.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppStartupAction(
    private val components: AdController,
    private val scope: CoroutineScope
) {
    /**
     * Every task except the install check is launched, so run returns without waiting for them.
     */
    suspend fun run() {
        components.configManager.launch { RemoteConfigFetcher(dependencies = components.configManager).run() }

        with(components.appInfo) {
            // The install timestamp is written only when absent, so install is reported at most
            // once.
            if (prefsProvider.value.contains("appInstallTimestamp").not()) {
                val committed = prefsProvider.value.edit()
                    .putLong(
                        "appInstallTimestamp",
                        System.currentTimeMillis()
                    )
                    .commit()
                // A failed commit sends no event and leaves the key absent for the next run.
                if (committed) { components.eventTracker.track(AnalyticsEvent(type = "install")) }
            }
        }

        components.adsCenter.launch { DeleteUnconsumedAdvertsLambda(adsCenter = components.adsCenter).run() }

        components.adsCenter.launch { PrefetchResourcesLambda(adsCenter = components.adsCenter).prefetch() }

        components.eventTracker.launch { ConfigCollector(dependencies = components.eventTracker).collect() }

        scope.launch { components.collect() }

        scope.launch(context = observerDispatcher.value) { components.observe() }
    }
}
