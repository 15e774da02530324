/*
 * Adapts a Samsung ProductVo to BaseBillingProduct, reading each field on access. The micros price
 * is computed from the numeric item price. The product type is derived from the type string first
 * and the consumable flag second.
 */
package games.my.mrgs.billing.internal

import com.samsung.android.sdk.iap.lib.vo.ProductVo
import utils.MoneyUtils

internal class SamsungBillingProduct(originalProduct: ProductVo) : BaseBillingProduct() {

    private val productVo: ProductVo = originalProduct

    override val sku: String
        get() = productVo.itemId

    override val title: String
        get() = productVo.itemName

    override val description: String
        get() = productVo.itemDesc

    override val price: String
        get() = productVo.itemPriceString

    /**
     * The price is passed to the helper unscaled, e.g. 1.99 enters it as about
     * 1.99.
     */
    override val priceMicros: String
        get() = MoneyUtils.toMicros(productVo.itemPrice.toDouble()).toString()

    override val currency: String
        get() = productVo.currencyCode

    override val type: String
        get() = when {
            // The subscription check comes first, so a product with type "subscription" and
            // isConsumable true still maps to SUBSCRIPTION. Anything that is neither a
            // subscription nor consumable becomes NON_CONSUMABLE.
            productVo.type == "subscription" -> ProductType.SUBSCRIPTION.typeName()
            productVo.isConsumable -> ProductType.CONSUMABLE.typeName()
            else -> ProductType.NON_CONSUMABLE.typeName()
        }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=${productVo.dump()})"
    }
}
