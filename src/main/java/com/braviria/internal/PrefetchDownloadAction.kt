/*
 * Downloads one prefetch asset into the manager's prefetch directory with the given retries and
 * timeout. If the directory then holds any file, it records the prefetch time in preferences.
 */
package com.braviria.internal

import java.io.File

internal class PrefetchDownloadAction(
    private val asset: HttpAssetInfo,
    private val manager: PrefetchManager,
    private val retryCount: Int,
    private val timeoutMillis: Long
) {
    suspend fun run() {
        val baseDir = manager.prefetchDir
        val outputFile = File(baseDir, asset.name)
        // Rejects a name such as ../x whose canonical path leaves the directory. An empty name
        // resolves to the directory itself and also fails, because the prefix requires the
        // trailing separator.
        if (!outputFile.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
            AdsLogger.CORE.log { "Skipping prefetch asset with invalid name" }
            return
        }

        manager.fileLoader.download(
            url = asset.url,
            file = outputFile,
            retries = retryCount,
            timeoutMs = timeoutMillis
        )

        // The check counts any file in the directory, including earlier downloads. A missing
        // directory gives null and skips the timestamp.
        val files = manager.prefetchDir.takeIf(File::exists)?.listFiles()
        if (files.isNullOrEmpty().not()) {
            manager.prefsProvider.value.edit()
                .putLong("prefetch_timestamp", System.currentTimeMillis())
                .apply()
        }
    }
}
