/*
 * Groups the directory, tracker, asset manager and downloader used for ad files, plus a file-name
 * filter.
 */
package com.braviria.internal

import android.content.res.AssetManager
import java.io.File

internal class AdsFileLoader(
    val defaultAdsDir: BidId<File>,
    val eventTracker: EventTracker,
    val assetManager: AssetManager,
    val fileLoader: FileDownloader
) {
    val fileFilter: (File, String) -> Boolean = ::isIndexHtml

    private companion object {
        private fun isIndexHtml(file: File, name: String): Boolean {
            // Case-sensitive exact match on the name alone, so "Index.html" is rejected and the
            // File argument is ignored.
            return name == "index.html"
        }
    }
}
