package com.braviria.internal

import com.braviria.ads.AdRequest
import com.braviria.internal.ads.AdSystem
import java.io.File
import kotlin.io.FileAlreadyExistsException
import kotlin.io.NoSuchFileException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Hears the server's answer to an ad request before the ad's files are downloaded. */
internal fun interface AdRequestListener {
  fun onAdResponse(response: AdResponse)
}

/**
 * Requests an ad for [request] into its own cache directory and downloads its assets.
 * On failure after the directory is claimed, the cache is cleaned up and the error rethrown.
 */
internal class CacheFillJob(
  private val request: AdRequest,
  private val listener: AdRequestListener?,
  private val session: PrefetchManager,
) {
  suspend fun execute(): AdInfo = coroutineScope {
    val adType = AdType.valueOf(request.additionalData["adType"] as String)
    val result = withContext(CoroutineDispatchers.io.value) {
      fetchAdResponse(session.restClient.send(ConfigRequestFactory.create("ad").apply {
        request.adUnitId?.let { postParams["adUnitId"] = it }
        request.additionalData.forEach { (key, value) -> postParams[key] = if (value is AdSystem) value.id else value }
      }))
    }
    listener?.onAdResponse(result)
    val cacheId = result.idBid
    val dir = File(session.adsDir, cacheId)
    if (dir.exists()) {
      // Thrown before the try block, so the clean-up never deletes a directory that belongs to an
      // existing entry.
      throw FileAlreadyExistsException(dir, reason = "Cache is already exist for: $cacheId")
    }
    val entry = AdInfo(cacheId, adType) { copyState(result) }
    try {
      if (!dir.exists() && !dir.mkdirs()) {
        throw NoSuchFileException(dir, reason = "Couldn't create directory for: $cacheId.")
      }
      // Prefetch resources are optional and are copied only when the prefetch directory exists.
      if (session.prefetchDir.exists() && !FileUtils.copyDirectory(session.prefetchDir, dir)) {
        throw NoSuchFileException(session.prefetchDir, reason = "Couldn't copy prefetch resources for: $cacheId")
      }
      File(dir, "data.json").writeText(result.jsonObject.toString())
      // Without a config, the defaults are 4 attempts and 120000 ms (2 minutes) per download.
      val maxDownloads = session.config.remoteConfig?.adCacheFileRequestRetries ?: 4
      val downloadTimeout = session.config.remoteConfig?.adCacheFileRequestTimeout ?: 120000L
      // All assets start at once. awaitAll fails as soon as any download fails.
      result.cache.map { asset ->
        async(CoroutineDispatchers.io.value) {
          downloadFile(asset, dir, session, maxDownloads, downloadTimeout, cacheId)
        }
      }.awaitAll()
      entry
    } catch (e: Exception) {
      // NonCancellable lets the cleanup finish even when the job itself was cancelled.
      withContext(NonCancellable) { AdLoadErrorHandler(e, cacheId, entry, session).handle() }
      throw e
    }
  }
}

private fun AdInfoBuilder.copyState(source: AdResponse) {
  with(source) {
    assets += cache
    lossUrls += lossUrl
    withOmidSdk = enableOMSdk

    enabled = grantReward
    skippable = viewShowStatusBar
    // The qualifier is needed because the source has properties with the same names.
    this@copyState.minFreeRam = minFreeRam
    minFreeHeap = minFreeAppRam
    minBannerVisibilityPercent = minAdViewPct
    this@copyState.serverPayload = serverPayload
  }
}
