/*
 * Adapts a Huawei ProductInfo to the shared billing product shape by reading the wrapped object on
 * every access instead of copying its fields. Micros amounts become decimal strings, and the
 * Huawei price type is mapped onto the SDK's product types.
 */
package games.my.mrgs.billing.internal

import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ProductInfo

internal class HuaweiBillingProduct internal constructor(private val originalProduct: ProductInfo) :
    BaseBillingProduct() {

    override val currency: String
        get() = originalProduct.currency

    override val description: String
        get() = originalProduct.productDesc

    override val originalPrice: String
        get() = originalProduct.originalLocalPrice

    override val originalPriceMicros: String
        get() {
            // Falls back to the current micros price when the original micro price is zero or
            // negative, e.g. original 0 and micros 990000 give "990000".
            return if (originalProduct.originalMicroPrice > 0)
                originalProduct.originalMicroPrice.toString()
            else
                originalProduct.microsPrice.toString()
        }

    override val price: String
        get() = originalProduct.price

    override val priceMicros: String
        get() = originalProduct.microsPrice.toString()

    override val sku: String
        get() = originalProduct.productId

    override val title: String
        get() = originalProduct.productName

    override val type: String
        get() {
            // Any price type other than non-consumable or subscription maps to CONSUMABLE.
            return when (originalProduct.priceType) {
                IapClient.PriceType.IN_APP_NONCONSUMABLE -> ProductType.NON_CONSUMABLE.value()
                IapClient.PriceType.IN_APP_SUBSCRIPTION -> ProductType.SUBSCRIPTION.value()
                else -> ProductType.CONSUMABLE.value()
            }
        }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$originalProduct)"
    }
}
