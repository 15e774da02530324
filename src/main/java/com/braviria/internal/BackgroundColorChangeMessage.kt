package com.braviria.internal

internal class BackgroundColorChangeMessage(
    event: BackgroundColorEvent,
) :
    AnalyticsEvent2("backgroundColorChange") {
    init {
        // Lowercase hex with no padding, e.g. color 255 gives "#ff".
        val temp = Integer.toHexString(event.color)
        val s = "#$temp"
        params.put("color", s)
    }
}
