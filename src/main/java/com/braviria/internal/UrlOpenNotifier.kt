/*
 * Parses the stored url string and hands it, with the internal flag and retry count, to the
 * owner's event tracker.
 */
package com.braviria.internal

import java.net.URL

internal class UrlOpenNotifier(
    private val owner: AdsFileLoader,
    private val url: String,
    private val sdkInternal: Boolean,
    private val maxRetries: Int
) {
    fun notifyOpen() {
        owner.eventTracker.trackUrlOpen(URL(url), sdkInternal, maxRetries)
    }
}
