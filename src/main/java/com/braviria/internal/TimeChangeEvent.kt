/*
 * Builds a timeChange event whose currentTime is the code scaled by 0.001, so 2500 becomes 2.5.
 */
package com.braviria.internal

internal class TimeChangeEvent(
    event: NativeSourceEvent
) : AnalyticsEvent2("timeChange") {

    init {
        params.put("currentTime", (event.code * 0.001).toFloat())
    }
}
