/*
 * Adapts an Amazon in-app Product to the BaseBillingProduct properties by reading its fields on
 * each access. Amazon product data gives no micros price or currency code here, so both read as
 * empty strings. The Amazon product type is mapped onto the library's own ProductType names.
 */
package games.my.mrgs.billing.internal

import com.amazon.device.iap.model.Product

internal class AmazonBillingProduct(originalProduct: Product) : BaseBillingProduct() {

    private val product: Product = originalProduct

    override val sku: String
        get() = product.sku

    override val title: String
        get() = product.title

    override val description: String
        get() = product.description

    override val price: String
        get() = product.price

    override val priceMicros: String
        get() = ""

    override val currency: String
        get() = ""

    override val type: String
        get() = when (product.productType!!) {
            com.amazon.device.iap.model.ProductType.CONSUMABLE -> ProductType.CONSUMABLE.typeName()
            com.amazon.device.iap.model.ProductType.ENTITLED -> ProductType.NON_CONSUMABLE.typeName()
            com.amazon.device.iap.model.ProductType.SUBSCRIPTION -> ProductType.SUBSCRIPTION.typeName()
        }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$product)"
    }
}
