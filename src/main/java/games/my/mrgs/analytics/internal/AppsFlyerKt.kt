/*
 * Connects MRGS core events to AppsFlyer. `initialize` launches long-lived collectors on this
 * class's own coroutine scope. Those collectors handle user changes, consent statuses, uninstall
 * tokens and pending validated purchases. User and device identifiers are pushed to AppsFlyer as
 * additional data at startup and again after every user change. Each pending purchase follows one
 * of two paths: AppsFlyer's validate-and-log call, or MRGSAnalytics events built locally.
 * Validation results from AppsFlyer are re-posted to the caller's callback on the UI thread.
 */
package games.my.mrgs.analytics.internal

import android.content.Context
import app.device.DeviceUtils
import app.brarotor.IntegrationChecker
import app.tornerio.config.ConfigProvider
import com.appsflyer.AFPurchaseDetails
import com.appsflyer.AFPurchaseType
import com.appsflyer.AppsFlyerInAppPurchaseValidationCallback
import com.appsflyer.AppsFlyerLib
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.analytics.MRGSAnalytics
import games.my.mrgs.analytics.MRGSAppsFlyerParams
import games.my.mrgs.internal.UsersManager
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.optional.Consumer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

internal class AppsFlyerKt : CoroutineScope {
    /**
     * The SupervisorJob keeps one failing collector from cancelling the others. All collectors run
     * on the Default dispatcher.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSAppsFlyer")

    /**
     * The listener is read afresh on every consent emission, so it can be set or replaced after
     * `initialize`. While it is null, emissions are dropped.
     */
    var onConsentCollectionChangedListener: Consumer<ConsentStatus>? = null

    /**
     * Each call launches another set of collectors on the same scope. Calling it twice would
     * therefore handle every event twice.
     */
    fun initialize(context: Context, appsFlyerParams: MRGSAppsFlyerParams) {
        // Pushes identifiers right away, so AppsFlyer has device ids before any user change
        // arrives.
        updateAdditionalParams()

        // `distinctUntilChanged` drops a re-emission of the same user value, so no duplicate
        // `mrgs_user_login` event is sent for it.
        launch(Dispatchers.Default) {
            (MRGSUsers.getInstance() as UsersManager)
                .userChanges
                .distinctUntilChanged()
                .collect {
                    // The login event is sent first, then the additional data is rebuilt with the
                    // new user id.
                    onUserChanged()
                    updateAdditionalParams()
                }
        }

        launch(Dispatchers.Default) {
            // Consent statuses are only relayed to the listener; this class takes no other action
            // on them.
            CoreDelegates.consentStatuses.collect {
                onConsentCollectionChangedListener?.accept(it)
            }
        }

        // The collector captures `context` for the whole life of the scope. It is only started
        // when uninstall measurement is enabled.
        if (appsFlyerParams.isUninstallMeasurementEnabled) {
            launch(Dispatchers.Default) {
                CoreDelegates.uninstallTokens.collect {
                    MRGSLog.d("MRGSAppsFlyer#updateServerUninstallToken: $it")
                    AppsFlyerLib.getInstance().updateServerUninstallToken(context, it)
                }
            }
        }

        if (appsFlyerParams.isForwardPaymentsEnabled) {
            // Records in the diagnostics module that payment forwarding is on, before any purchase
            // is collected.
            IntegrationChecker.getModule(AnalyticsDiagnostic::class.java)
                .forwardPaymentsEnabled()
            launch(Dispatchers.Default) {
                // Only purchases that are still pending are forwarded
                CoreDelegates.validatedPurchases
                    .filter { it.isPending }
                    .collect { onNewValidatedPurchaseReceived(it) }
            }
        }
    }

    /**
     * Validates the purchase with AppsFlyer and logs it, adding the MRGS device and user ids to the extras.
     * @param details Purchase info which includes the detailed description of the purchase.
     * @param additionalParams Additional data.
     * @param callback Purchase validation status, delivered on the UI thread.
     */
    fun validateAndLogInAppPurchase(
        details: AFPurchaseDetails,
        additionalParams: Map<String, String?>? = null,
        callback: AppsFlyerInAppPurchaseValidationCallback? = null,
    ) {
        MRGSLog.d("MRGSAppsFlyer#validateAndLogInAppPurchase: details - $details, extras - $additionalParams, callback: $callback")
        // The device id arrives asynchronously, so the parameters are built inside the callback.
        // `toMutableMap` copies the caller's map, leaving it unmodified.
        MRGSDevice.getInstance().getOpenUDID { openUdid ->
            val eventParams = additionalParams?.toMutableMap() ?: mutableMapOf()
            // These keys overwrite any caller value with the same name. `sender` is always set;
            // the two MRGS ids are set only when present.
            eventParams["sender"] = "client"
            openUdid?.let { eventParams["mrgs_device_id"] = it }
            // An empty user id is left out here. `updateAdditionalParams` would still include it.
            MRGSUsers.getInstance().currentUserId
                ?.takeIf { it.isNotEmpty() }
                ?.let { eventParams["mrgs_user_id"] = it }

            // The anonymous callback logs each result and forwards it to the UI thread. With a
            // null caller callback, results are only logged.
            AppsFlyerLib.getInstance().validateAndLogInAppPurchase(details, eventParams,
                object : AppsFlyerInAppPurchaseValidationCallback {

                    override fun onInAppPurchaseValidationError(
                        validationError: Map<String, Any?>,
                    ) {
                        MRGSLog.d("MRGSAppsFlyer#onInAppPurchaseValidationError: $validationError")
                        callback?.let { cb ->
                            ThreadUtils.runOnUiThread {
                                cb.onInAppPurchaseValidationError(
                                    validationError
                                )
                            }
                        }
                    }

                    override fun onInAppPurchaseValidationFinished(
                        validationResult: Map<String, Any?>,
                    ) {
                        MRGSLog.d("MRGSAppsFlyer#onInAppPurchaseValidationFinished: $validationResult")
                        callback?.let { cb ->
                            ThreadUtils.runOnUiThread {
                                cb.onInAppPurchaseValidationFinished(
                                    validationResult
                                )
                            }
                        }
                    }
                })
        }
    }

    /**
     * Only Google purchases take the validate-and-log path, and only when the remote config flag
     * is set. A missing config, a cleared flag, or any other payment source falls through to
     * `sendPurchaseEvent`.
     */
    private fun onNewValidatedPurchaseReceived(purchase: ValidatedPurchase) {
        MRGSLog.d("MRGSAppsFlyer#onNewValidatedPurchaseReceived: $purchase")

        val config = ConfigProvider.getInstance().config
        if (config != null) {
            if (config.isAfValidateAndLogInAppPurchase) {
                if (purchase.paymentSource === PaymentSource.GOOGLE) {
                    validateAndLogInAppPurchase(purchase)
                    return
                }
            }
        }

        sendPurchaseEvent(purchase)
    }

    /**
     * A null user id sends no login event. An empty string is still sent.
     */
    private fun onUserChanged() {
        val userId = MRGSUsers.getInstance().currentUserId
        if (userId != null) {
            MRGSAnalytics.getInstance().sendEvent(
                "mrgs_user_login", mapOf("mrgs_user_id" to userId)
            )
        }
    }

    /**
     * Emits one analytics event per pending product. Products that are not pending are skipped.
     */
    private fun sendPurchaseEvent(purchase: ValidatedPurchase) {
        val orderId = purchase.orderId
        val analytics = MRGSAnalytics.getInstance()
        for (product in purchase.products) {
            if (!product.isPending) continue

            // The currency is set globally on each iteration. The last pending product's currency
            // stays set after the loop.
            AppsFlyerLib.getInstance().setCurrencyCode(product.currency)

            // Trials and introductory offers report zero revenue. For example, a trial
            // subscription priced 4.99 is sent as `af_start_trial` with `af_revenue` 0.0.
            val event = mutableMapOf<String, Any?>(
                "af_order_id" to orderId,
                "af_revenue" to
                        if (product.isIntroductoryOffer || product.isTrial) 0.0 else product.price,
                "af_currency" to product.currency,
            )

            // Subscriptions split into trial and paid events. Everything else becomes
            // `af_purchase` with a content id and quantity.
            if (product.isSubscription) {
                event["af_subscription_id"] = product.productId

                if (product.isTrial) {
                    event["trial_method"] = purchase.paymentSource.methodName
                    event["trial_method_identifier"] = orderId
                    analytics.sendEvent("af_start_trial", event)
                } else {
                    event["subscription_method"] = purchase.paymentSource.methodName
                    event["new_subscription"] =
                        product.isNewSubscription

                    analytics.sendEvent("af_subscribe", event)
                }
            } else {
                event["af_content_id"] = product.productId
                event["af_quantity"] = product.quantity

                analytics.sendEvent("af_purchase", event)
            }
        }
    }

    /**
     * Only the first product is examined; any further products in the purchase are not validated.
     * An empty list or a first product that is not pending ends the call.
     */
    private fun validateAndLogInAppPurchase(purchase: ValidatedPurchase) {
        val product = purchase.products.firstOrNull()
        if (product == null) {
            MRGSLog.d("MRGSAppsFlyer#validateAndLogInAppPurchase: products are empty, skip.")
            return
        }
        if (!product.isPending) {
            MRGSLog.d("MRGSAppsFlyer#validateAndLogInAppPurchase: already validated, skip.")
            return
        }
        val purchaseProductId = product.productId
        val purchasePurchaseToken = purchase.purchaseToken
        // The product's subscription flag selects the AppsFlyer purchase type sent with the token
        // and product id.
        val purchaseType = if (product.isSubscription) {
            AFPurchaseType.SUBSCRIPTION
        } else {
            AFPurchaseType.ONE_TIME_PURCHASE
        }
        // No extras or callback are passed here. The public overload therefore adds only `sender`
        // and the MRGS ids, and results are only logged.
        validateAndLogInAppPurchase(
            AFPurchaseDetails(purchaseType, purchasePurchaseToken, purchaseProductId)
        )
    }

    /**
     * Collects identifiers inside the open UDID callback, so AppsFlyer receives them only after
     * that callback runs. Each identifier is added only if its source reports it is available and
     * it returns a non-null id. For example, a device without an OAID provider simply has no
     * `oaid` key.
     */
    private fun updateAdditionalParams() {
        DeviceUtils.getOpenUdid { openUdid ->
            val customParameters = mutableMapOf<String, Any>()
            openUdid?.let { customParameters["mrgs_device_id"] = it }
            MRGSUsers.getInstance().currentUserId?.let { customParameters["mrgs_user_id"] = it }
            if (DeviceUtils.isGoogleAdIdAvailable()) {
                val adIdInfo = DeviceUtils.getGoogleAdIdInfo()
                if (adIdInfo != null) {
                    val id = adIdInfo.id
                    if (id != null) {
                        customParameters["advertising_id"] = id
                    }
                }
            }
            if (DeviceUtils.isAppSetIdAvailable()) {
                val appSetIdInfo = DeviceUtils.getAppSetIdInfo()
                if (appSetIdInfo != null) {
                    val id = appSetIdInfo.id
                    if (id != null) {
                        customParameters["appset_id"] = id
                    }
                }
            }
            if (DeviceUtils.isOaidAvailable()) {
                val oaidInfo = DeviceUtils.getOaidInfo()
                if (oaidInfo != null) {
                    val id = oaidInfo.id
                    if (id != null) {
                        customParameters["oaid"] = id
                    }
                }
            }
            if (DeviceUtils.isOdidAvailable2()) {
                val odidInfo = DeviceUtils.getOdidInfo()
                if (odidInfo != null) {
                    val id = odidInfo.id
                    if (id != null) {
                        customParameters["odid"] = id
                    }
                }
            }
            if (DeviceUtils.isAmazonAdIdAvailable()) {
                val amazonAdvertisingInfo = DeviceUtils.getAmazonAdvertisingInfo()
                if (amazonAdvertisingInfo != null) {
                    val id = amazonAdvertisingInfo.id
                    if (id != null) {
                        customParameters["amazon_advertising_id"] = id
                    }
                }
            }
            // The map is handed over whole each time, whether at startup or after a user change.
            AppsFlyerLib.getInstance().setAdditionalData(customParameters)
        }
    }
}
