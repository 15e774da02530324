/*
 * Analytics event named orientationChange whose params hold the orientation and exact orientation
 * values of the change.
 */
package com.braviria.internal

internal class OrientationChangeEvent(event: OrientationChange) : AnalyticsEvent2("orientationChange") {

    init {
        params.put("orientation", event.orientation.value)
        params.put("exactOrientation", event.exactOrientation.value)
    }
}
