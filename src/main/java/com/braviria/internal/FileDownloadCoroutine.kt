/*
 * Looks up one URL's ad file for the host's current bid and posts it to loadedFiles; any failure,
 * a missing bid id included, is logged and posted as a DOWNLOAD error report instead.
 */
package com.braviria.internal

import android.net.Uri

internal class FileDownloadCoroutine(private val host: ConfigSource, private val url: String) {
    suspend fun download() {
        try {
            val file = host.useCase.repository.findAdFile(requireNotNull(host.bidId.get()), url)
            host.loadedFiles.postValue(file)
        } catch (e: Exception) {
            val message = "Couldn't load file: " + Uri.encode(url)
            ConfigException(message, e.asCause()).also {
                AdsLogger.ADS.error(it) { message }
                host.postEvent(ErrorReport(it, EventSubtype.DOWNLOAD))
            }
        }
    }
}
