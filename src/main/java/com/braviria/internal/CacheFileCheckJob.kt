/*
 * Removes the cached ad entry named by fileName under the PrefetchManager's adsDir, logging
 * instead when nothing exists there.
 */
package com.braviria.internal

import java.io.File

internal class CacheFileCheckJob(
    private val cacheRoot: PrefetchManager,
    private val fileName: String,
) {

    fun execute() {
        val file = File(cacheRoot.adsDir, fileName)
        if (!file.exists()) {
            AdsLogger.ADS.info { "Advertising cache $fileName is not exists." }
            return
        } else {
            // Deletion goes through FileUtils.deleteDirectory for the entry found.
            FileUtils.deleteDirectory(file)
        }
    }
}
