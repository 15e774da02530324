/*
 * Handles ad folders left in the cache directory: each subdirectory must hold a non-empty
 * data.json that parses into an AdResponse, or the whole directory is deleted. For each parsed
 * entry, an ads_start_signal file means the ad was shown but not finished, so an error display is
 * reported; without it, a loss with reason SKIP_SHOWING is reported. A CacheFileCheckJob for the
 * same bid follows, and every step runs on the background dispatcher.
 */
package com.braviria.internal

import java.io.File
import kotlinx.coroutines.withContext
import org.json.JSONObject

@PublishedApi
internal class AdCacheLoader(private val cache: PrefetchManager) {

    @PublishedApi
    internal suspend fun loadCachedAds() {
        val cachedAds = cache.adsDir.listFiles()
        // The prefetch job is started before the empty check, so it runs even when the cache holds
        // nothing.
        cache.prefetchJob.start()
        if (cachedAds.isNullOrEmpty()) {
            AdsLogger.ADS.debug { noUnconsumedAdsMessage() }
            return
        }
        cachedAds.map { it to File(it, "data.json") }.forEach { (dir, jsonFile) ->
            if (!jsonFile.exists() || !jsonFile.isFile) {
                AdsLogger.ADS.debug { noJsonMessage(dir) }
                FileUtils.deleteDirectory(dir)
                return@forEach
            }
            val contents = jsonFile.readText()
            if (contents.isEmpty()) {
                AdsLogger.ADS.debug { brokenJsonMessage(jsonFile) }
                FileUtils.deleteDirectory(dir)
                return@forEach
            }
            val entry = try {
                AdResponse(JSONObject(contents))
            } catch (e: Exception) {
                AdsLogger.ADS.error(e) { brokenJsonReadFailMessage(jsonFile) }
                FileUtils.deleteDirectory(dir)
                return@forEach
            }
            if (File(dir, "ads_start_signal").exists()) {
                withContext(CoroutineDispatchers.background.value) {
                    ErrorDisplayReporter(cache, entry.idBid, AdPresentationException("The ad was shown but not finished", null), Extras(serverPayload = entry.serverPayload)).report()
                }
            } else {
                withContext(CoroutineDispatchers.background.value) { LossReporter(cache, entry.idBid, entry.serverPayload, entry.lossUrl, LossReason.SKIP_SHOWING).report() }
            }
            // Each withContext suspends until its block ends, so the file check starts only after
            // the report for that bid finishes.
            withContext(CoroutineDispatchers.background.value) { CacheFileCheckJob(cache, entry.idBid).execute() }
        }
    }

    private companion object {
        fun noUnconsumedAdsMessage() = "There is no unconsumed ads in the cache"
        fun brokenJsonMessage(jsonFile: File) = "Json file is broken $jsonFile"
        fun brokenJsonReadFailMessage(jsonFile: File) = "Json file is broken $jsonFile, couldn't read it."
        fun noJsonMessage(dir: File) = "There is no json in $dir"
    }
}
