package com.braviria.internal

import android.net.Uri

internal class FileDownloadCoroutine(private val host: ConfigSource, private val url: String) {
    suspend fun download() {
        // Failures never propagate: a missing key or a failed download is logged and reported as a
        // DOWNLOAD error.
        try {
            val file = host.repository.loader.downloadFile(requireNotNull(host.keyHolder.read()), url)
            host.loadedFiles.offer(file)
        } catch (e: Exception) {
            // The URL is percent-encoded in the message.
            val message = "Couldn't load file: " + Uri.encode(url)
            ConfigException(message, x5.c_2.a(e)).also {
                AdsLogger.ADS.error(it) { message }
                host.report(ErrorReport(it, EventSubtype.DOWNLOAD))
            }
        }
    }
}
