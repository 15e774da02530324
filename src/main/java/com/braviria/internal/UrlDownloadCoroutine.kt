/*
 * Downloads one URL through CachedFileDownloader for the host's current bid and posts the file to
 * loadedFiles; failures, a missing bid id included, are logged and posted as DOWNLOAD error
 * reports.
 */
package com.braviria.internal

internal class UrlDownloadCoroutine(private val host: ConfigSource, private val url: String) {

    suspend fun download() {
        try {
            val file = CachedFileDownloader(host.useCase.repository, url, requireNotNull(host.bidId.get())).download()
            host.loadedFiles.postValue(file)
        } catch (e: Exception) {
            val message = "Couldn't load Url: $url"
            InitException(message, e.asCause()).also {
                AdsLogger.ADS.error(it) { message }
                host.postEvent(ErrorReport(it, EventSubtype.DOWNLOAD))
            }
        }
    }
}
