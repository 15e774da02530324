/*
 * Reads the first pricing phase of a subscription offer as its currency, micros price and
 * formatted price. It also turns a server validation result for a Google purchase into a
 * ValidatedPurchase handed to the core delegates. dispatchValidatedPurchase copies the
 * response-level flags into each product entry, serializes the enriched response, and emits it
 * along with the order id and purchase token. Any exception is logged and swallowed.
 */
@file:JvmName("GoogleBillingKt")

package games.my.mrgs.billing.internal

import com.android.billingclient.api.ProductDetails
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase

/**
 * Uses only the first pricing phase, so an offer whose phase list is empty throws here.
 */
internal val ProductDetails.SubscriptionOfferDetails.currencyCode: String
    get() {
        return pricingPhases.pricingPhaseList[0].priceCurrencyCode
    }

internal val ProductDetails.SubscriptionOfferDetails.priceMicros: String
    get() {
        // The Long micros amount is turned into a plain decimal string, e.g. 990000 becomes
        // "990000".
        val value = pricingPhases.pricingPhaseList[0].priceAmountMicros
        return value.toString()
    }

internal val ProductDetails.SubscriptionOfferDetails.formattedPrice2: String
    get() {
        return pricingPhases.pricingPhaseList[0].formattedPrice
    }

internal fun dispatchValidatedPurchase(
    transaction: GooglePurchaseTransaction,
    validationResult: ValidationResultV2
) {
    try {
        val orderId = transaction.orderId
        val paymentId = transaction.purchaseToken
        // A missing "response" object or "products" array throws JSONException, which ends in the
        // catch below with nothing emitted.
        val responseObject = validationResult.originalJson.getJSONObject("response")
        val productsArray = responseObject.getJSONArray("products")

        // Copy the response-level flags into every product entry.
        for (i in 0 until productsArray.length()) {
            val productObject = productsArray.getJSONObject(i).apply {
                put("status", responseObject.getInt("status"))
                put("isTrialPeriod", responseObject.getBoolean("isTrialPeriod"))
                put("isTestPurchase", responseObject.getBoolean("isTestPurchase"))
                put("isSubscription", responseObject.getBoolean("isSubscription"))
                put("isFirstPaymentUser", responseObject.getBoolean("isFirstPaymentUser"))
                // Derived rather than copied: true only when status is 0, so status 1 gives false.
                put("isNewSubscription", responseObject.getInt("status") == 0)

                // This flag is optional in the response, so product entries carry it only when the
                // response has it.
                if (responseObject.has("isFirstClientValidation")) {
                    put(
                        "isFirstClientValidation",
                        responseObject.getBoolean("isFirstClientValidation")
                    )
                }
            }

            // Writes the entry back at the same index, so the order and count of products stay the
            // same.
            productsArray.put(i, productObject)
        }

        responseObject.put("products", productsArray)

        val purchase = ValidatedPurchase(
            PaymentSource.GOOGLE,
            orderId,
            paymentId,
            responseObject.toString()
        )

        CoreDelegates.validatedPurchases.tryEmit(purchase)
    } catch (e: Exception) {
        // A missing key or wrong type at any earlier step lands here, and the caller gets no
        // signal that dispatch failed.
        MRGSLog.error("MRGSGoogleBilling dispatchValidatedPurchase failed, cause: ", e)
    }
}
