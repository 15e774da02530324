/*
 * Downloads one ad asset into `dir` unless a cacheable copy is already there, then copies
 * cacheable downloads into the prefetch directory. The asset name is first resolved through
 * canonical paths and must land strictly inside `dir`. A name that escapes the directory, or a
 * download that leaves no file behind, raises DownloadException wrapping NoSuchFileException.
 */
package com.braviria.internal

import java.io.File
import kotlin.io.NoSuchFileException

internal suspend fun downloadFile(
    asset: HttpAssetInfo,
    dir: File,
    prefetch: PrefetchManager,
    maxAttempts: Int,
    timeoutMs: Long,
    namePrefix: String,
) {
    val assetUrl = asset.url
    val hostFile = File(dir, asset.name)
    // A name such as "../x" resolves outside `dir` and is rejected; "." resolves to `dir` itself
    // and is rejected too.
    if (!isInsideDir(dir, hostFile)) {
        throw DownloadException(
            assetUrl.toString(),
            NoSuchFileException(hostFile, reason = "Invalid file name: ${asset.name}"),
        )
    }
    val prefetchFile = hostFile

    when {
        // Only cacheable assets may reuse an existing file; non-cacheable ones are downloaded
        // again each time.
        asset.cacheable && prefetchFile.exists() -> {
            AdsLogger.CORE.debug { "Skipped loading file, cause it's already exist: $namePrefix - $assetUrl" }
        }

        else -> {
            prefetch.fileLoader.download(assetUrl, prefetchFile, maxAttempts, timeoutMs)
            // Success is judged only by the file existing after the download call returns.
            if (hostFile.exists()) {
                val hostLocalFile = File(prefetch.prefetchDir, asset.name)
                // Copies only when no prefetch copy exists, so an earlier copy is never
                // overwritten.
                if (asset.cacheable && !hostLocalFile.exists()) {
                    FileUtils.copyFile(hostFile, hostLocalFile)
                }
            } else {
                throw DownloadException(
                    assetUrl.toString(),
                    NoSuchFileException(hostFile, reason = "Couldn't download file: $assetUrl"),
                )
            }
        }
    }
}

private fun isInsideDir(dir: File, file: File): Boolean {
    val basePath = dir.canonicalPath
    val filePath = file.canonicalPath
    // The trailing separator stops "/data/ads2/f" from passing as inside "/data/ads".
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    return filePath != basePath && filePath.startsWith(prefix)
}
