/*
 * Implements the Google Play Store entry on top of the reflective BillingClient. The only data it
 * fetches is the billing config's country code. restorePurchases caches that code after the first
 * success, and getName exposes the cached value.
 */
package games.my.mrgs.internal.store.google

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.store.Store
import games.my.mrgs.internal.store.StoreId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import util.Throwables

internal class GoogleStore(private val context: Context) : Store {

    override val id: StoreId = StoreId.GOOGLE_PLAY_STORE
    /**
     * Null when the client can't be built; fetchProducts then reports false and restorePurchases
     * returns null.
     */
    private val billingClient: BillingClient? = try {
        BillingClient(context)
    } catch (e: Exception) {
        MRGSLog.d("MRGSGoogleStore(core) couldn't create google billing: $e")
        null
    }

    private val mutex = Mutex()
    private var cachedCountryCode: String? = null

    override suspend fun fetchProducts(): Boolean {
        return billingClient != null && billingClient.isServiceAvailable()
    }

    override suspend fun restorePurchases(): String? {
        // Double-checked cache: the unlocked check skips the mutex once a code is known, and the
        // check under the lock stops concurrent callers from each sending a request.
        return cachedCountryCode ?: run {
            if (!fetchProducts()) {
                return@run cachedCountryCode
            }

            mutex.withLock {
                if (cachedCountryCode != null) {
                    // Non-local return from restorePurchases, allowed because withLock is inline.
                    return cachedCountryCode
                }

                if (!fetchProducts()) {
                    return@run cachedCountryCode
                }

                try {
                    // A callback without a config leaves the cache null, so null is returned and
                    // the next call tries again; a timeout is logged and rethrown like any other
                    // failure.
                    withTimeout(10000L) {
                        val countryCodeResult = billingClient?.getBillingConfig()
                        countryCodeResult?.result?.let {
                            MRGSLog.d("MRGSGoogleStore(core) getBillingConfigAsync result: ${it.responseCode}, ${it.debugMessage}")
                        }
                        countryCodeResult?.config?.let {
                            MRGSLog.d("MRGSGoogleStore(core) getBillingConfigAsync config: ${it.countryCode}")
                            cachedCountryCode = it.countryCode
                        }
                        cachedCountryCode
                    }
                } catch (t: Throwable) {
                    MRGSLog.d("Couldn't request google billing country code: ${Throwables.describe(t)}")
                    throw t
                } finally {
                    // The connection is closed after every attempt, success or failure, and any
                    // error from closing is dropped.
                    billingClient?.let { runCatching { it.endConnection() } }
                }
            }
        }
    }

    override fun getName(): String? = cachedCountryCode
}
