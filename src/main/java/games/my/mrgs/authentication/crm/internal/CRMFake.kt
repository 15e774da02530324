/*
 * Implements MRGSCRM so that every operation fails with a not-initialized error. Callbacks receive
 * that error along with a null or empty result, the listener is dropped, and each call logs the
 * function name and a debug notice.
 */
package games.my.mrgs.authentication.crm.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.internal.MRGSErrors
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

class CRMFake : MRGSCRM() {

    private fun logNotInitialized() {
        MRGSLog.d("MRGSCRM wasn't initialized.")
    }

    override fun subscribe(activity: Activity, params: SubscribeParams) {
        // Routes to the three-argument overload with no consumer, so only the logging happens.
        this.subscribe(activity, params, null)
    }

    override fun requestSubscriptionUrl(
        params: SubscriptionUrlParams,
        callback: BiConsumer<String, MRGSError>,
    ) {
        MRGSLog.function()
        // The callback runs synchronously before the log, with a null URL.
        callback.accept(null, MRGSErrors.createError("MRGSCRM wasn't initialized."))
        logNotInitialized()
    }

    override fun setOnSubscribedListener(listener: OnSubscribedListener?) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun isSubscribed(callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError>) {
        // Uses a null scope; the result is the same error either way.
        this.isSubscribed(null, callback)
    }

    override fun isSubscribed(
        scope: String?,
        callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError>,
    ) {
        MRGSLog.function()
        // An empty list rather than null is passed with the error.
        callback.accept(listOf(), MRGSErrors.createError("MRGSCRM wasn't initialized."))
        logNotInitialized()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun subscribe(activity: Activity, params: SubscribeParams, consumer: Consumer<MRGSError>?) {
        MRGSLog.function()
        consumer?.accept(MRGSErrors.createError("MRGSCRM wasn't initialized."))
        logNotInitialized()
    }
}
