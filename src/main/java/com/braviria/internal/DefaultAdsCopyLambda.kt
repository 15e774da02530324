/*
 * Reports the given analytics event through the file loader's event tracker each time it is
 * invoked.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope

internal class DefaultAdsCopyLambda(
    private val loader: AdsFileLoader,
    private val tracker: AnalyticsEvent
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        loader.eventTracker.track(tracker)
    }
}
