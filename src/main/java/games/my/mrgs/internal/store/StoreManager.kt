/*
 * Polls the Google store in the background and caches the country code it returns. onAppStarted
 * launches the polling job, and onAppStopped cancels it. Once store is set to null, onAppStarted
 * launches nothing more.
 */
package games.my.mrgs.internal.store

import android.content.Context
import errors.ThrowableUtils
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUtils
import games.my.mrgs.internal.store.google.GoogleStore
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StoreManager(context: Context) {
    private var job: Job? = null
    private var store: Store? = GoogleStore(context)
    /**
     * SupervisorJob keeps the scope usable after a job fails or is cancelled, so a later
     * onAppStarted can launch again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGServiceStoreManager"))


    // Polls the store until a country code is saved or the store becomes unusable
    private suspend fun updateStoresInfo() {
        withContext(Dispatchers.IO) {
            do {
                runCatching {
                    // A non-empty code is saved, and nulling store disables further polling;
                    // return@withContext leaves the whole loop.
                    store?.restorePurchases().takeIf {
                        !it.isNullOrEmpty()
                    }?.also {
                        MRGSUtils.putString("billing.google.country_code", it)
                        store = null
                        return@withContext
                    }
                }.onFailure {
                    val unwrapped = ThrowableUtils.unwrap(it)
                    MRGSLog.d("MRGServiceStoreManager couldn't get google play store country code, cause: $unwrapped")
                    // Missing method or class errors mean the store API is absent, so the store is
                    // dropped; other failures keep polling.
                    when(unwrapped) {
                        is NoSuchMethodException, is NoSuchMethodError, is ClassNotFoundException -> store = null
                    }
                }

                store ?: break
                // A false fetch drops the store, which ends the loop at the next null check; a
                // true fetch waits 5 seconds before continuing.
                val result = store!!.fetchProducts()
                if (!result) {
                    store = null
                } else {
                    delay(5_000)
                }
                if (!isActive) {
                    break
                }

                store ?: break
                // This false fetch ends the loop but keeps the store, so a later onAppStarted
                // retries.
                if (store!!.fetchProducts().not()) {
                    break
                }
            } while (store?.getName().isNullOrEmpty())
        }
    }

    fun onAppStarted() {
        // These checks run without the lock and are repeated inside it, so concurrent calls launch
        // at most one job.
        if (job?.isActive == true) {
            return
        }
        if (store == null) {
            return
        }
        synchronized(this) {
            if (job?.isActive != true && store != null) {
                job = scope.launch {
                    updateStoresInfo()
                }
            }
        }
    }

    fun onAppStopped() {
        // Only the job is cleared, and the store is kept so polling can resume on the next start.
        job?.cancel()
        job = null
    }
}
