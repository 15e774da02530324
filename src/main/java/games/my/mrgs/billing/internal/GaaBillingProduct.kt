/*
 * Builds a BillingProduct from a gaa ProductDetail. The init block copies the id, title and price
 * fields into the base class once. The extra subscription, trial and promotion getters read the
 * detail live on each call.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail
import games.my.mrgs.billing.BillingProduct

internal class GaaBillingProduct(
    private val productDetail: ProductDetail,
    productType: String,
) : BillingProduct() {

    val freeTrialPeriod: String
        get() = productDetail.freeTrialPeriod

    /**
     * This reads the detail's own type string, which can differ from the productType constructor
     * argument that init stores in the base type.
     */
    val productType: String
        get() = productDetail.type

    val originalJson: String
        get() = productDetail.originalJson

    val paymentGracePeriod: String
        get() = productDetail.paymentGracePeriod

    val promotionPrice: String
        get() = productDetail.promotionPrice

    val promotionPriceMicros: String
        get() = productDetail.promotionPriceMicros

    val promotionUsePeriod: String
        get() = productDetail.promotionUsePeriod

    val subscriptionPeriod: String
        get() = productDetail.subscriptionPeriod

    init {
        sku = productDetail.productId
        title = productDetail.title
        price = productDetail.localizedPrice
        priceMicros = productDetail.priceAmountMicros
        // The original price is set equal to the current price micros, so no promotion price is
        // reflected in it.
        originalPriceMicros = priceMicros
        currency = productDetail.priceCurrencyCode
        rawPurchaseInfo = productDetail.originalJson
        type = productType
    }
}
