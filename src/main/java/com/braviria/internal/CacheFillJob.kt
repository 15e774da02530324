package com.braviria.internal

import com.braviria.ads.AdRequest
import java.io.File
import kotlin.io.FileAlreadyExistsException
import kotlin.io.NoSuchFileException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Prefetches an ad into its own cache directory and downloads its assets.
 * On failure after the directory is claimed, the cache is cleaned up and the error rethrown.
 */
internal fun AdCache.cacheFillJob(
  request: AdRequest,
  placement: AdPlacement,
): suspend CoroutineScope.() -> CacheEntry = {
  val result = withContext(AppDispatchers.io) { prefetch(request, placement) }
  val cacheId = result.cacheId
  val dir = File(cacheDir, result.cacheId)
  if (dir.exists()) {
    // Thrown before the try block, so onCacheFailed never cleans up a directory that belongs to an
    // existing entry.
    throw FileAlreadyExistsException(dir, reason = "Cache is already exist for: $cacheId")
  }
  val entry = CacheEntry(cacheId, placement) { state -> state.copyState(result) }
  try {
    if (!dir.exists() && !dir.mkdirs()) {
      throw NoSuchFileException(dir, reason = "Couldn't create directory for: $cacheId.")
    }
    // Prefetch resources are optional and are copied only when the prefetch directory exists.
    if (prefetchDir.exists() && !FileUtils.copy(prefetchDir, dir)) {
      throw NoSuchFileException(prefetchDir, reason = "Couldn't copy prefetch resources for: $cacheId")
    }
    File(dir, "data.json").writeText(result.data.toString())
    // Without a config, the defaults are 4 parallel downloads and 120000 ms (2 minutes) per
    // download.
    val maxDownloads = configStore.config?.maxParallelDownloads ?: 4
    val downloadTimeout = configStore.config?.downloadTimeoutMs ?: 120000L
    // All assets start at once. awaitAll fails as soon as any download fails.
    result.assetsJson.map { asset ->
      async(AppDispatchers.io) {
        downloadAsset(asset, dir, maxDownloads, downloadTimeout, cacheId)
      }
    }.awaitAll()
    entry
  } catch (e: Exception) {
    // NonCancellable lets the cleanup finish even when the job itself was cancelled.
    withContext(NonCancellable) { onCacheFailed(e, cacheId, entry) }
    throw e
  }
}

private fun CacheState.copyState(source: PrefetchResult) {
  with(source) {
    assets = assetsJson
    lossUrls = metricsUrl
    price = cpm
    type = adType
    withOmidSdk = useOmid

    enabled = jsTrackErrorLoad
    skippable = skip
    // The qualifier is needed because the source has properties with the same names.
    this@copyState.minFreeRam = minFreeRam
    this@copyState.minFreeHeap = minFreeHeap
  }
}
