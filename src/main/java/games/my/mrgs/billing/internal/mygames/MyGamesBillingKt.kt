/*
 * Builds one PurchaseApiClient from the service host and API client, and one
 * MyGamesAvailabilityManager over that client and the billing preferences. Each public method
 * launches its work in the shared scope, and the manager or client then reports back
 * through the given BiConsumer. Both region checks go through the manager, while the purchase
 * check goes straight to the client.
 */
package games.my.mrgs.billing.internal.mygames

import android.content.SharedPreferences
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionParams
import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionResult
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.UploadQueue
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.utils.optional.BiConsumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import utils.PreferencesProvider

internal class MyGamesBillingKt {

    /**
     * Every public call launches in this same scope, so all requests made on this object share
     * it.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob(null) + Dispatchers.Main)

    /**
     * Although lazy, this is read in init when the availability manager is built, so the store
     * named games.my.mrgs.billing is opened during construction.
     */
    private val preferencesLazy: Lazy<SharedPreferences> = lazy { loadPreferences() }

    private val preferences: SharedPreferences
        get() = preferencesLazy.value

    private val billingClient: PurchaseApiClient

    private val availabilityManager: MyGamesAvailabilityManager

    init {
        // The service instance must be an MRGServiceImpl, or this cast throws ClassCastException.
        val sdk = (MRGService.getInstance() as MRGServiceImpl).hostConfig
        val connection = UploadQueue.getHttpClient()
        billingClient = PurchaseApiClient(connection, sdk)
        availabilityManager = MyGamesAvailabilityManager(billingClient, preferences)
    }

    fun requestRegionAvailability(params: MRGSMyGamesBillingRequestRegionParams?, callback: BiConsumer<MRGSMyGamesBillingRequestRegionResult?, MRGSError?>) {
        scope.launch(Dispatchers.Main) {
            val result = availabilityManager.requestRegionAvailability(params?.storeCountryCode)
            callback.accept(result.getOrNull(), result.exceptionOrNull()?.let {
                MRGSError((it as? MRGSHttpException)?.code ?: 0, it.message)
            })
        }
    }

    fun isAvailableInCurrentRegion(callback: BiConsumer<Boolean, MRGSError?>) {
        scope.launch(Dispatchers.Main) {
            availabilityManager.isAvailableInCurrentRegion(callback)
        }
    }

    fun checkPlutusPurchase(appId: String, marketPurchaseToken: String, resultCallback: BiConsumer<String?, Throwable?>) {
        scope.launch(Dispatchers.Main) {
            billingClient.requestPaymentIdAsync(appId, marketPurchaseToken, resultCallback)
        }
    }

    /**
     * Delegates with null params, so it behaves exactly like the two-argument form called without
     * parameters.
     */
    fun requestRegionAvailability(callback: BiConsumer<MRGSMyGamesBillingRequestRegionResult?, MRGSError?>) {
        requestRegionAvailability(null, callback)
    }

    private fun loadPreferences() = PreferencesProvider.getPreferences(MRGService.getAppContext(), "games.my.mrgs.billing")
}
