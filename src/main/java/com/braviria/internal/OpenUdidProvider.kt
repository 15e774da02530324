package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.withContext

/**
 * Provides Open UDID through [FetchOpenUdidAction].
 *
 * The provider is only active when the MRGS SDK is detected in the application.
 * If MRGS is not present, [fetchOpenUdid] returns [cachedResult].
 *
 * @property context The application context used for SharedPreferences.
 */
@PublishedApi
internal class OpenUdidProvider(private val context: Context) : OaidSource {

    /**
     * Volatile so a value written on one thread is visible to readers on others.
     */
    @Volatile
    internal var cachedResult: AdIdInfo? = null

    /**
     * Lazy, so getSharedPreferences runs only on first access.
     */
    internal val sharedPreferences by lazy { loadSharedPreferences(context) }

    /**
     * Lazy: the class lookup runs once and its result is reused for every later call.
     */
    private val isMrgsInstalled by lazy { checkMrgsInstalled() }

    private fun loadSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("open_udid_cache", Context.MODE_PRIVATE)
    }

    private fun checkMrgsInstalled(): Boolean {
        return isClassPresent("games.my.mrgs.MRGService")
    }

    /**
     * Returns the currently cached Open UDID.
     *
     * @return The cached Open UDID string, or `null` if nothing is cached.
     */
    override val adId: String? get() = cachedResult?.id

    /**
     * Returns whether the cached Open UDID is limited for tracking.
     *
     * Returns `true` if nothing is cached.
     *
     * @return `true` if Open UDID tracking is limited.
     */
    override fun isLimitAdTrackingEnabled(): Boolean {
        // No cached result counts as limited, so tracking is never treated as allowed by default.
        return cachedResult?.limitAdTracking ?: true
    }

    /**
     * Runs [FetchOpenUdidAction] on the background dispatcher if MRGS is installed.
     *
     * @return The result of [FetchOpenUdidAction] if MRGS is installed, [cachedResult] otherwise.
     */
    override suspend fun fetchInfo(): AdIdInfo? {
        // Without MRGS no fetch happens, and the cached value is returned, possibly null.
        return if (isMrgsInstalled) {
            withContext(CoroutineDispatchers.background.value, FetchOpenUdidAction(this))
        } else {
            cachedResult
        }
    }

    /**
     * Returns whether the MRGS SDK is detected in the application.
     *
     * @return `true` if MRGS SDK is detected, `false` otherwise.
     */
    override fun isAvailable(): Boolean {
        return isMrgsInstalled
    }
}
