/*
 * Analytics "start" event recording the pause flag and position scaled by 0.001, e.g. 1500 becomes
 * 1.5.
 */
package com.braviria.internal

internal class StartEvent(event: NativeVisibilityEvent) : AnalyticsEvent2(
    "start",
) {

    init {
        json.put("wasPaused", event.enabled)
        json.put("currentPosition", event.value * 0.001)
    }

}
