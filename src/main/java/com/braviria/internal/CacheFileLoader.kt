/*
 * Prepares a local cache file and streams a download into it. The loader creates the file when it
 * is absent and records that in a shared flag. The writer reads that flag later to decide whether
 * a failed download should delete the file.
 */
package com.braviria.internal

import java.io.File
import java.net.URL
import kotlin.jvm.internal.Ref

internal class CacheFileLoader(
    private val file: File,
    private val createdFlag: Ref.BooleanRef,
    private val downloader: FileDownloader,
    private val sourceUrl: URL,
    private val retries: Int,
    private val timeoutMs: Long
) {

    suspend fun load() {
        AdsLogger.NETWORK.log { startedMessage(sourceUrl, file) }

        if (!file.exists()) {
            // The flag is set before creation, so a later failure can tell that this call made the
            // file.
            createdFlag.element = true
            if (!file.createNewFile()) {
                error("Could not create file: $file")
            }
        }
        if (!file.isFile) throw IllegalStateException("Cache is not a file: $file")

        downloader.prepareAndDownload(sourceUrl, retries, timeoutMs).execute { response ->
            ResourceFileWriter(file, createdFlag, sourceUrl).write(response)
        }
    }

    companion object {

        private fun startedMessage(url: URL, file: File): String {
            return "Started loading file from: $url to $file"
        }
    }
}
