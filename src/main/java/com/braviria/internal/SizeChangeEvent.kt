/*
 * Analytics event of type sizeChange that records the width and height of a SizeEvent.
 */
package com.braviria.internal

@PublishedApi
internal class SizeChangeEvent(event: SizeEvent) : AnalyticsEvent2(type = "sizeChange") {
    init {
        props.put("width", event.width)
        props.put("height", event.height)
    }
}
