/*
 * Forwards every MRGSCRM call to a replaceable base. The base starts as a CRMFake, so calls fail
 * with a not-initialized error until setBase installs a real implementation. The two internal
 * methods act only when the base is a CRM and silently do nothing otherwise, so they take effect
 * only after setBase has supplied one.
 */
package games.my.mrgs.authentication.crm.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

class CRMWrapper(private var base: MRGSCRM = CRMFake()) : MRGSCRM() {

    override fun subscribe(activity: Activity, params: SubscribeParams) {
        base.subscribe(activity, params)
    }

    override fun requestSubscriptionUrl(
        params: SubscriptionUrlParams,
        callback: BiConsumer<String, MRGSError>,
    ) {
        base.requestSubscriptionUrl(params, callback)
    }

    override fun setOnSubscribedListener(listener: OnSubscribedListener?) {
        base.setOnSubscribedListener(listener)
    }

    override fun isSubscribed(callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError>) {
        base.isSubscribed(callback)
    }

    override fun isSubscribed(
        scope: String?,
        callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError>,
    ) {
        base.isSubscribed(scope, callback)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun subscribe(activity: Activity, params: SubscribeParams, consumer: Consumer<MRGSError>?) {
        base.subscribe(activity, params, consumer)
    }

    /**
    internal CRM methods
     */
    fun restoreAndRunChecking() {
        (base as? CRM)?.restoreAndRunChecking()
    }

    /**
     * The provider lambdas and callbacks are handed over as they are; when the base is not a CRM
     * they are dropped without any error.
     */
    fun attachEmailSupport(
        settings: MRGSMyGamesAuthParams,
        accessTokenProvider: () -> MRGSAccessToken?,
        currentUserProvider: () -> MRGSUser?,
        onSessionToken: (String) -> Unit,
        onStartSessionCheck: () -> Unit,
    ) {
        (base as? CRM)?.attachEmailSupport(settings, accessTokenProvider, currentUserProvider, onSessionToken, onStartSessionCheck)
    }

    /**
     * Only calls made after this reach the new base; a listener already given to the previous base
     * is not passed on.
     */
    fun setBase(base: MRGSCRM) {
        this.base = base
    }
}
