/*
 * Handles server responses to payment validation uploads and forwards qualifying purchases to
 * AnalyticsImpl. uploadFinished parses the body and requires status 200 and a "response" object.
 * It wraps that object in PaymentCheck and applies two gates: the server-side reporting flag and
 * the first-validation flag. It then routes to trackSubscription or trackPurchase, where each
 * product becomes one event sharing the transaction id as order id. billingName is used only for
 * trial and subscription events, and failed uploads are ignored.
 */
package games.my.mrgs.analytics.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.analytics.MRGSAnalytics
import games.my.mrgs.analytics.internal.events.SubscriptionEvent
import games.my.mrgs.analytics.internal.events.TrialEvent
import games.my.mrgs.internal.MRGSTransferManager
import org.json.JSONObject

internal class PaymentCheckHandler(private val billingName: String) : MRGSTransferManager.UploadCallback {

    companion object

    /**
     * Acts only when the global analytics instance is AnalyticsImpl, otherwise nothing is tracked.
     * A check with three products produces three trackPurchase calls with the same order id.
     */
    private fun trackPurchase(check: PaymentCheck) {
        val analytics = MRGSAnalytics.getInstance()
        if (analytics is AnalyticsImpl) {
            val products = check.products
            val orderId = check.transactionId
            products.forEach {
                val productId = it.productId
                val currency = it.currency
                val quantity = it.quantity
                // assume, that price is invalid when it is test purchase
                val price = if (check.isTestPurchase) 0.0 else it.price
                analytics.trackPurchase(productId, orderId, currency, quantity, price)
            }
        }
    }

    /**
     * A trial check yields a TrialEvent per product. Otherwise a SubscriptionEvent is marked
     * purchased only for status OK (code 0), so a status of 2 reports isPurchased false. The
     * per-product try keeps one failing event from stopping the rest.
     */
    private fun trackSubscription(check: PaymentCheck) {
        val analytics = MRGSAnalytics.getInstance()
        if (analytics is AnalyticsImpl) {
            val products = check.products
            val orderId = check.transactionId
            products.forEach {
                try {
                    if (check.isTrialPeriod) {
                        val trial = TrialEvent.newEvent(billingName, orderId, it)
                        analytics.trackTrial(trial)
                    } else {
                        val isPurchased = check.paymentStatus == PaymentCheck.PaymentStatus.OK
                        val isTestPurchase = check.isTestPurchase
                        val subscription = SubscriptionEvent.newEvent(billingName, orderId, it, isPurchased, isTestPurchase)
                        analytics.trackSubscription(subscription)
                    }
                } catch (e: Exception) {
                    MRGSLog.d("MRGSAnalytics trackSubscription failed: $e")
                }
            }
        }
    }

    override fun uploadFinished(data: String?, parameters: MRGSMap?) {
        // Null data ends handling silently. Unparsable JSON is logged and leaves response null,
        // which skips the let block.
        val data = data ?: return
        val response: JSONObject? = try {
            JSONObject(data)
        } catch (error: Exception) {
            MRGSLog.d("MRGSAnalytics - payment handler error: $error")
            null
        }

        response?.let {
            // optInt gives 0 when status is absent, so only an explicit 200 continues. return@let
            // leaves just the block, which here also ends the method.
            val statusCode = response.optInt("status")
            if (statusCode != 200) {
                return@let
            }
            val body = response.optJSONObject("response")
            if (body == null) {
                MRGSLog.d("MRGSAnalytics trackPurchase failed, cause: response is null.")
                return
            }

            try {
                // PaymentCheck throws when transactionId is missing or empty. The catch below logs
                // this instead of letting it reach the transfer manager.
                val check = PaymentCheck(body)
                // Purchases reported server-to-server and ones already validated before both
                // return here, so neither is tracked from the client.
                if (!check.shouldSendToAppsflyer) {
                    MRGSLog.d("MRGSAnalytics Purchase won't be reported to AppsFlyer from client. It's reported via S2S.")
                    return
                }

                if (!check.isFirstClientValidation) {
                    MRGSLog.d("MRGSAnalytics trackPurchase was sent before: $check")
                    return
                }

                MRGSLog.d("MRGSAnalytics trackPurchase: $check")

                if (check.isSubscription) {
                    trackSubscription(check)
                } else {
                    trackPurchase(check)
                }
            } catch (ex: Exception) {
                MRGSLog.error("MRGSAnalytics trackPurchase failed, cause: ${ex.message}", ex)
            }
        }
    }

    override fun uploadFailed(data: MRGSMap?, body: String?, responseParams: MRGSMap?) {
        // none operation
    }
}
