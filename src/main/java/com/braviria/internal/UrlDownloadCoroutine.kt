package com.braviria.internal

internal class UrlDownloadCoroutine(private val host: ConfigSource, private val url: String) {

    suspend fun download() {
        try {
            // The loader takes the url before the key here. A missing key throws, which is
            // reported like any failure.
            val file = host.repository.loader.downloadUrl(url, requireNotNull(host.keyHolder.read()))
            host.loadedFiles.offer(file)
        } catch (e: Exception) {
            val message = "Couldn't load Url: $url"
            InitException(message, x5.c_2.a(e)).also {
                AdsLogger.ADS.error(it) { message }
                host.report(ErrorReport(it, EventSubtype.DOWNLOAD))
            }
        }
    }
}
