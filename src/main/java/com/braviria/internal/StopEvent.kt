/*
 * Turns a flag-value event into a "stop" event, scaling the value so 1500 becomes 1.5.
 */
package com.braviria.internal

internal class StopEvent(event: NativeFlagValueEvent) : AnalyticsEvent2("stop") {
  init {
    params.put("isPaused", event.flag)
    params.put("currentPosition", event.value * 0.001)
  }
}
