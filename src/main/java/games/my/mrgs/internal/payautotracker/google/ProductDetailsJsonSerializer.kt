/*
 * Builds one JSONObject from a ProductDetails, walking its one-time and subscription offers
 * through a private helper per nested type. Required fields go in with put, and nullable ones go
 * through putOpt, which leaves the key out when the value is null. Lists become JSONArrays through
 * mapToJsonArray. A null list drops its key, while an empty list still writes an empty array.
 * Callers get the whole tree through toJson.
 */
package games.my.mrgs.internal.payautotracker.google

import com.android.billingclient.api.ProductDetails
import games.my.mrgs.internal.payautotracker.JsonConvertible
import org.json.JSONArray
import org.json.JSONObject

internal class ProductDetailsJsonSerializer(
    private val product: ProductDetails
) : JsonConvertible {

    /**
     * Both counts are copied unchanged from the installment plan.
     */
    private fun installmentPlanToJson(json: ProductDetails.InstallmentPlanDetails): JSONObject {
        return JSONObject().apply {
            put(
                "installmentPlanCommitmentPaymentsCount",
                json.installmentPlanCommitmentPaymentsCount
            )
            put(
                "subsequentInstallmentPlanCommitmentPaymentsCount",
                json.subsequentInstallmentPlanCommitmentPaymentsCount
            )
        }
    }

    /**
     * discountAmountMicros follows the billing micros convention, so a discount of 0.50 appears as
     * 500000.
     */
    private fun discountAmountToJson(json: ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo.DiscountAmount): JSONObject {
        return JSONObject().apply {
            put("discountAmountMicros", json.discountAmountMicros)
            put("discountAmountCurrencyCode", json.discountAmountCurrencyCode)
            put("formattedDiscountAmount", json.formattedDiscountAmount)
        }
    }

    /**
     * Either field can be absent, so a discount that only has a percentage yields an object
     * without discountAmount.
     */
    private fun discountDisplayInfoToJson(json: ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo): JSONObject {
        return JSONObject().apply {
            putOpt("discountAmount", json.discountAmount?.let { discountAmountToJson(it) })
            putOpt("percentageDiscount", json.percentageDiscount)
        }
    }

    /**
     * Copies both quantity limits as given, without comparing remaining against maximum.
     */
    private fun limitedQuantityToJson(json: ProductDetails.OneTimePurchaseOfferDetails.LimitedQuantityInfo): JSONObject {
        return JSONObject().apply {
            put("maximumQuantity", json.maximumQuantity)
            put("remainingQuantity", json.remainingQuantity)
        }
    }

    /**
     * Both periods are written as the strings the billing library provides.
     */
    private fun rentalDetailsToJson(json: ProductDetails.OneTimePurchaseOfferDetails.RentalDetails): JSONObject {
        return JSONObject().apply {
            put("rentalExpirationPeriod", json.rentalExpirationPeriod)
            put("rentalPeriod", json.rentalPeriod)
        }
    }

    /**
     * A window may be open-ended, so a missing start or end time leaves that key out instead of
     * writing a zero.
     */
    private fun validTimeWindowToJson(json: ProductDetails.OneTimePurchaseOfferDetails.ValidTimeWindow): JSONObject {
        return JSONObject().apply {
            putOpt("startTimeMillis", json.startTimeMillis)
            putOpt("endTimeMillis", json.endTimeMillis)
        }
    }

    /**
     * Price, micros and currency are required. For example, 1.99 USD becomes formattedPrice text,
     * priceAmountMicros 1990000 and priceCurrencyCode USD. The optional ids, fullPriceMicros and
     * the nested discount, quantity, rental and window objects appear only when present.
     */
    private fun oneTimePurchaseOfferDetailsToJson(json: ProductDetails.OneTimePurchaseOfferDetails): JSONObject {
        return JSONObject().apply {
            put("formattedPrice", json.formattedPrice)
            put("priceAmountMicros", json.priceAmountMicros)
            put("priceCurrencyCode", json.priceCurrencyCode)
            putOpt("offerId", json.offerId)
            putOpt("purchaseOptionId", json.purchaseOptionId)
            putOpt("fullPriceMicros", json.fullPriceMicros)

            // Tags are strings, so they go into the array unchanged.
            putOpt("offerTags", json.offerTags?.mapToJsonArray { it })
            putOpt("discountDisplayInfo", json.discountDisplayInfo?.let { discountDisplayInfoToJson(it) })
            putOpt("limitedQuantityInfo", json.limitedQuantityInfo?.let { limitedQuantityToJson(it) })
            putOpt("rentalDetails", json.rentalDetails?.let { rentalDetailsToJson(it) })
            putOpt("validTimeWindow", json.validTimeWindow?.let { validTimeWindowToJson(it) })
        }
    }

    /**
     * One phase of a subscription. billingPeriod is kept as its period string, and
     * billingCycleCount and recurrenceMode are copied as numbers without interpretation.
     */
    private fun pricingPhaseToJson(json: ProductDetails.PricingPhase): JSONObject {
        return JSONObject().apply {
            put("formattedPrice", json.formattedPrice)
            put("priceAmountMicros", json.priceAmountMicros)
            put("priceCurrencyCode", json.priceCurrencyCode)
            put("billingPeriod", json.billingPeriod)
            put("billingCycleCount", json.billingCycleCount)
            put("recurrenceMode", json.recurrenceMode)
        }
    }

    /**
     * The phases are nested under pricingPhaseList, which gives pricingPhases an object of its
     * own.
     */
    private fun pricingPhasesToJson(json: ProductDetails.PricingPhases): JSONObject {
        return JSONObject().apply {
            put(
                "pricingPhaseList",
                json.pricingPhaseList.mapToJsonArray { pricingPhaseToJson(it) }
            )
        }
    }

    /**
     * Each offer always has basePlanId and pricingPhases. The offerId is absent for a base plan
     * without an offer, and tags and installment details appear only when set.
     */
    private fun subscriptionOfferDetailsToJson(json: ProductDetails.SubscriptionOfferDetails): JSONObject {
        return JSONObject().apply {
            put("basePlanId", json.basePlanId)
            put("pricingPhases", pricingPhasesToJson(json.pricingPhases))

            putOpt("offerId", json.offerId)
            putOpt("offerTags", json.offerTags?.mapToJsonArray { it })
            putOpt("installmentPlanDetails", json.installmentPlanDetails?.let { installmentPlanToJson(it) })
        }
    }

    /**
     * Keeps list order and applies transform to each element, so index 0 of the list is index 0 of
     * the array.
     */
    private fun <T> List<T>.mapToJsonArray(transform: (T) -> Any): JSONArray {
        val array = JSONArray()
        this.forEach {
            array.put(transform(it))
        }

        return array
    }

    /**
     * Top-level fields come first. Then comes oneTimePurchaseOfferDetails, built from
     * oneTimePurchaseOfferDetailsList, and then subscriptionOfferDetails. A product usually has
     * only one of these lists, so the other key is missing from the output.
     */
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("productId", product.productId)
            put("productType", product.productType)
            put("title", product.title)
            put("name", product.name)
            put("description", product.description)
            putOpt(
                "oneTimePurchaseOfferDetails",
                product.oneTimePurchaseOfferDetailsList?.mapToJsonArray { oneTimePurchaseOfferDetailsToJson(it) }
            )
            putOpt(
                "subscriptionOfferDetails",
                product.subscriptionOfferDetails?.mapToJsonArray { subscriptionOfferDetailsToJson(it) }
            )
        }
    }
}
