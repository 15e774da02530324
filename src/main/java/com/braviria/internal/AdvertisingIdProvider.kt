/*
 * Reports the advertising ID and limit-ad-tracking flag from cachedInfo, checking Play services
 * only once and keeping the answer in a lazy value. fetchInfo runs FetchAdvertisingIdAction on the
 * IO dispatcher only when services are present and nothing is cached. Otherwise it returns
 * cachedInfo, which may be null.
 */
package com.braviria.internal

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.withContext

internal class AdvertisingIdProvider(internal val context: Context) : OaidSource {

  private val isGmsAvailableLazy = lazy { isGmsPresent() }

  @Volatile
  internal var cachedInfo: AdIdInfo? = null

  override fun isAvailable(): Boolean = isGmsAvailableLazy.value

  override val adId: String?
    get() = cachedInfo?.id

  /**
   * With no cached info, tracking is reported as limited.
   */
  override fun isLimitAdTrackingEnabled(): Boolean = cachedInfo?.limitAdTracking ?: true

  override suspend fun fetchInfo(): AdIdInfo? =
    if (isGmsAvailableLazy.value && cachedInfo == null) {
      withContext(CoroutineDispatchers.io.value) { FetchAdvertisingIdAction(this@AdvertisingIdProvider).execute() }
    } else {
      cachedInfo
    }

  private fun isGmsPresent() = try {
    isClassPresent("com.google.android.gms.ads.identifier.AdvertisingIdClient") &&
      GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
  } catch (e: Throwable) {
    // Any Throwable, including a missing class, counts as services being unavailable.
    AdsLogger.CORE.warn { "GAID is not available: cause: $e" }
    false
  }
}
