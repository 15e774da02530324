/*
 * Wraps a Play Billing ProductDetails as a billing product, taking price, currency and micros from
 * the one-time offer when there is one and otherwise from the subscription base plan. The base
 * plan is the first subscription offer with no offer id, cached once found. The offer used for
 * purchase is looked up once, preferring an offer whose id is "free" or "3daystrial" and falling
 * back to the base plan. The price getters return an empty string when neither offer exists.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import java.util.concurrent.atomic.AtomicBoolean

class GoogleProduct(
    val originalProduct: ProductDetails,
    private val productType: String
) : BaseBillingProduct() {

    /**
     * Guards the single trial lookup: the first read of trialSubscriptionOffer flips it, so a
     * product with no trial offer is not searched again.
     */
    private val offerResolved = AtomicBoolean()
    private var baseOffer: SubscriptionOfferDetails? = null
    private var trialOffer: SubscriptionOfferDetails? = null

    // First offer without an offer id, i.e. the base plan.
    private val subscriptionOffer: SubscriptionOfferDetails?
        get() {
            baseOffer?.let {
                return it
            }
            // If no offer has a null id, baseOffer stays null and this search runs again on the
            // next read.
            originalProduct.subscriptionOfferDetails?.takeIf { it.isNotEmpty() }?.let { offers ->
                offers.firstOrNull { it.offerId == null }?.let { baseOffer = it }
            }
            return baseOffer
        }

    // Trial offer if present, otherwise the base plan; resolved once.
    private val trialSubscriptionOffer: SubscriptionOfferDetails?
        get() {
            if (offerResolved.compareAndSet(false, true)) {
                trialOffer = originalProduct.subscriptionOfferDetails
                    ?.firstOrNull {
                        it.offerId == "free" || it.offerId == "3daystrial"
                    }
            }
            // Example: offers with ids "free" and null give the "free" offer; offers with ids
            // "promo" and null give the null-id base plan.
            return trialOffer ?: subscriptionOffer
        }

    val offerToken: String?
        get() {
            // One-time products get a null token even when subscription offers are also present.
            return if (originalProduct.oneTimePurchaseOfferDetails != null) null
            else trialSubscriptionOffer?.offerToken
        }

    override fun getCurrency(): String {
        originalProduct.oneTimePurchaseOfferDetails?.let { offer ->
            return offer.priceCurrencyCode
        }
        subscriptionOffer?.let { offer ->
            offer.currencyCode.let { return it }
        }
        return ""
    }

    override fun getDescription(): String {
        return originalProduct.description
    }

    /**
     * The original price is the current price; no separate price is read.
     */
    override fun getOriginalPrice(): String {
        return getPrice()
    }

    override fun getOriginalPriceMicros(): String {
        return getPriceMicros()
    }

    override fun getPrice(): String {
        originalProduct.oneTimePurchaseOfferDetails?.let { offer ->
            return offer.formattedPrice
        }
        subscriptionOffer?.let { offer ->
            offer.formattedPrice2.let { return it }
        }
        return ""
    }

    override fun getPriceMicros(): String {
        originalProduct.oneTimePurchaseOfferDetails?.let { offer ->
            return offer.priceAmountMicros.toString()
        }
        subscriptionOffer?.let { offer ->
            offer.priceMicros.let { return it }
        }
        return ""
    }

    override fun getSku(): String {
        return originalProduct.productId
    }

    override fun getTitle(): String {
        return originalProduct.title
    }

    override fun getType(): String {
        return productType
    }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$originalProduct, productType=$productType)"
    }
}
