/*
 * An "open" analytics event whose payload holds the JS event's URL, percent-encoded with
 * Uri.encode.
 */
package com.braviria.internal

import android.net.Uri

internal class OpenUrlMessage(
    event: OpenJsEvent,
) : AnalyticsEvent2("open") {

    init {
        payload.put("url", Uri.encode(event.url))
    }

}
