/*
 * Builds one MyGamesBillingClient from the service host and API client, and one
 * MyGamesAvailabilityManager over that client and the billing preferences. Each public method
 * passes its work to i_2.d with the shared scope, and the manager or client then reports back
 * through the given BiConsumer. Both region checks go through the manager, while the purchase
 * check goes straight to the client.
 */
package games.my.mrgs.billing.internal.mygames

import android.content.SharedPreferences
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionParams
import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionResult
import games.my.mrgs.internal.ApiClientProvider
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.optional.BiConsumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.R0_2
import kotlinx.coroutines.c0_2
import kotlinx.coroutines.i_2
import preferences.PreferencesProvider

internal class MyGamesBillingKt {

    /**
     * Every public call passes this same scope to i_2.d, so all requests made on this object share
     * it.
     */
    private val scope: CoroutineScope = CoroutineScope(R0_2.b(null) + c0_2.a())

    /**
     * Although lazy, this is read in init when the availability manager is built, so the store
     * named games.my.mrgs.billing is opened during construction.
     */
    private val preferencesLazy: Lazy<SharedPreferences> = lazy { loadPreferences() }

    private val preferences: SharedPreferences
        get() = preferencesLazy.value

    private val billingClient: MyGamesBillingClient

    private val availabilityManager: MyGamesAvailabilityManager

    init {
        // The service instance must be an MRGServiceImpl, or this cast throws ClassCastException.
        val sdk = (MRGService.getInstance() as MRGServiceImpl).host
        val connection = ApiClientProvider.getClient()
        billingClient = MyGamesBillingClient(connection, sdk)
        availabilityManager = MyGamesAvailabilityManager(billingClient, preferences)
    }

    fun requestRegionAvailability(params: MRGSMyGamesBillingRequestRegionParams?, callback: BiConsumer<MRGSMyGamesBillingRequestRegionResult?, MRGSError?>) {
        i_2.d(scope, c0_2.a()) {
            availabilityManager.requestRegionAvailability(params, callback)
        }
    }

    fun isAvailableInCurrentRegion(callback: BiConsumer<Boolean?, MRGSError?>) {
        i_2.d(scope, c0_2.a()) {
            availabilityManager.isAvailableInCurrentRegion(callback)
        }
    }

    fun checkPlutusPurchase(appId: String, marketPurchaseToken: String, resultCallback: BiConsumer<String?, Throwable?>) {
        i_2.d(scope, c0_2.a()) {
            billingClient.checkPlutusPurchase(appId, marketPurchaseToken, resultCallback)
        }
    }

    /**
     * Delegates with null params, so it behaves exactly like the two-argument form called without
     * parameters.
     */
    fun requestRegionAvailability(callback: BiConsumer<MRGSMyGamesBillingRequestRegionResult?, MRGSError?>) {
        requestRegionAvailability(null, callback)
    }

    private fun loadPreferences() = PreferencesProvider.getPreferences("games.my.mrgs.billing")
}
