package com.braviria.internal

internal class BackgroundColorChangeMessage(
    event: SourceWithIndex,
) :
    AnalyticsEvent2("backgroundColorChange") {
    init {
        // Lowercase hex with no padding, e.g. index 255 gives "#ff".
        val temp = Integer.toHexString(event.index)
        val s = "#$temp"
        params.put("color", s)
    }
}
