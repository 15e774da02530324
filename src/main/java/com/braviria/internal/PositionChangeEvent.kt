/*
 * Analytics event of type positionChange that records the top and left values of a MarginEvent.
 */
package com.braviria.internal

@PublishedApi
internal class PositionChangeEvent(event: MarginEvent) : AnalyticsEvent2(type = "positionChange") {
    init {
        props.put("top", event.top)
        props.put("left", event.left)
    }
}
