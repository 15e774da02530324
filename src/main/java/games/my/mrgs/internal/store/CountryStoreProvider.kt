/*
 * Resolves a country code for a platform from a registered store and caches it for Google Play.
 * initialize must run first: it records the default platform and registers a GoogleStore.
 * requestCountryCode picks the first store whose StoreId targets the requested platform, or the
 * default one when none is given. It reads the code from that store and wraps it with the store id
 * in a CountryInfo.
 */
package games.my.mrgs.internal.store

import android.content.Context
import errors.ThrowableUtils
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGSUtils
import games.my.mrgs.internal.store.google.GoogleStore
import games.my.mrgs.internal.utils.requireNotEmpty

internal object CountryStoreProvider {
    private lateinit var targetPlatform: MRGSPlatform
    private val stores = mutableListOf<Store>()

    fun initialize(context: Context, targetPlatform: MRGSPlatform) {
        this.targetPlatform = targetPlatform
        // If the GoogleStore constructor throws, no store is registered, so every later request
        // fails with NoSupportedStoreException.
        runCatching {
            GoogleStore(context).also {
                stores.add(it)
            }
        }
    }

    suspend fun requestCountryCode(platform: MRGSPlatform? = null): Result<CountryInfo> {
        // Reading the lateinit default throws if initialize never ran and no platform was passed;
        // this happens outside runCatching.
        val targetPlatform = platform ?: targetPlatform
        val store = stores.firstOrNull { it.id.targetPlatform == targetPlatform }
            ?: return Result.failure(NoSupportedStoreException("No supported store for platform $targetPlatform"))

        // recoverCatching rethrows the unwrapped cause inside its own catch, so a failed Result
        // carries the inner throwable rather than its wrapper.
        return runCatching {
            val id = store.id
            store.restorePurchases().requireNotEmpty().also { countryCode ->
                when (id) {
                    StoreId.GOOGLE_PLAY_STORE -> MRGSUtils.putString("billing.google.country_code", countryCode)
                }
            }.let { countryCode ->
                CountryInfo(id, countryCode)
            }
        }.recoverCatching { error ->
            throw ThrowableUtils.unwrap(error)
        }
    }
}
