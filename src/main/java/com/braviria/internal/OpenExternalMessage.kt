/*
 * An "openExternal" analytics event whose payload holds the event's URL, percent-encoded with
 * Uri.encode.
 */
package com.braviria.internal

import android.net.Uri

internal class OpenExternalMessage(
    event: OpenExternalEvent,
) : AnalyticsEvent2("openExternal") {

    init {
        payload.put("url", Uri.encode(event.url))
    }

}
