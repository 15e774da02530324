package com.braviria.internal

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.net.URL

internal class CachedFileDownloader(
    private val cacheHolder: AdsFileLoader,
    private val url: String,
    private val prefix: String,
) {

    /**
     * Downloads the content of the url file into the ads directory, under [prefix].
     *
     * @return The downloaded file; throws [FileNotFoundException] if it is missing afterwards
     */
    suspend fun download(): File {
        // A url with no path segment, such as a bare host, fails here with
        // IllegalArgumentException before any download starts.
        val lastPathSegment = Uri.parse(url).lastPathSegment ?: throw IllegalArgumentException("Required value was null.")
        // Keeping only the final name component means the file always lands directly under prefix
        // inside the ads directory.
        val fileName = File(lastPathSegment).name
        val fullFileName = AppUtils.joinPaths(prefix, fileName)
        val adsDir = cacheHolder.defaultAdsDir.get()
        val resultFile = File(adsDir, fullFileName)

        cacheHolder.fileLoader.download(URL(url), resultFile, 0, 30000)

        // Existence is checked after the download call; a missing path or a directory there raises
        // FileNotFoundException.
        return if (resultFile.exists() && resultFile.isFile) resultFile else throw FileNotFoundException("There is no file: ${resultFile.canonicalPath}")
    }
}
