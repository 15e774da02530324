/*
 * Coordinates ad and prefetch work through two completable jobs that other code can wait on.
 * prefetchIfStale compares a saved timestamp with the configured interval and either runs fetchAds
 * and PrefetchScheduleAction or just completes adsJob. Its finally then completes prefetchJob. The
 * directory getters create their folders on demand.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

internal class PrefetchManager(
  val context: Context,
  val prefsProvider: Lazy<SharedPreferences>,
  val config: AdConfig,
  val eventTracker: EventTracker,
  val fileLoader: FileDownloader,
  val restClient: HttpRequestSender,
  val sendingQueue: MessageSendingQueue,
) {
  /**
   * Volatile because these vars may be read and reassigned from different threads.
   */
  @Volatile
  var prefetchJob: CompletableJob = SupervisorJob()
  @Volatile
  var adsJob: CompletableJob = SupervisorJob()

  /**
   * This is recomputed on every access and creates braviria/ads under the app's private dir when
   * it is missing.
   */
  val adsDir: File
    get() = File(context.getDir("braviria", Context.MODE_PRIVATE), "ads").apply {
      if (!exists()) {
        mkdirs()
      }
    }

  val prefetchDir: File
    get() = File(context.getDir("braviria", Context.MODE_PRIVATE), "prefetch").apply {
      if (!exists()) {
        mkdirs()
      }
    }

  suspend fun prefetchIfStale() {
    try {
      // The data counts as stale once the saved time plus the interval has passed. For example,
      // saved 1000 with interval 500 refreshes at now >= 1500. A missing key reads as 0, so any
      // interval below the current epoch time passes.
      if (prefsProvider.value.getLong(PREFETCH_SAVED_TIMESTAMP_KEY, 0L) +
        config.prefetchIntervalMillis() <= System.currentTimeMillis()
      ) {
        // The stale shared files go first; the ads wait for that (adsJob) and for the new ones.
        fetchAds()
        withContext(CoroutineDispatchers.background.value) { PrefetchScheduleAction(this@PrefetchManager).run(this) }
      } else {
        adsJob.complete()
      }
    } finally {
      // The guard leaves a job that was already completed elsewhere, such as by fetchPrefetch on
      // failure, untouched.
      if (!prefetchJob.isCompleted) {
        prefetchJob.complete()
      }
    }
  }

  suspend fun fetchPrefetch() {
    try {
      withContext(CoroutineDispatchers.background.value) { AdCacheLoader(this@PrefetchManager).loadCachedAds() }
    } catch (e: Exception) {
      // prefetchJob is completed before rethrowing so waiters are not left hanging when the cache
      // load fails. On success this method leaves it open.
      prefetchJob.complete()
      throw e
    }
  }

  suspend fun fetchAds() {
    try {
      // ClearPrefetchDirAction is passed as the coroutine block itself. The finally completes
      // adsJob even on failure or cancellation.
      withContext(CoroutineDispatchers.background.value, ClearPrefetchDirAction(this))
    } finally {
      adsJob.complete()
    }
  }

  private companion object {
    private const val PREFETCH_SAVED_TIMESTAMP_KEY = "prefetch_timestamp"
  }
}
