/*
 * Wraps a store's product JSON as a billing product, reading the sku, title, description, price
 * and currency from fixed keys on every call and returning the type given at construction. The
 * constructor rejects JSON whose productID is missing or empty, so getSku never returns an empty
 * string.
 */
package games.my.mrgs.billing.internal

import org.json.JSONObject
import utils.StringUtils

internal class JsonBillingProduct(
    private val originalJson: JSONObject,
    private val productType: String,
) : BaseBillingProduct() {

    init {
        val sku = originalJson.optString("productID", "")
        if (StringUtils.isEmpty(sku)) {
            throw IllegalArgumentException("ProductId cannot be empty.")
        }
    }

    /**
     * Missing keys come back as empty strings from optString instead of throwing.
     */
    override fun getCurrency(): String {
        return originalJson.optString("priceCurrencyCode")
    }

    override fun getDescription(): String {
        return originalJson.optString("description")
    }

    override fun getPrice(): String {
        return originalJson.optString("price")
    }

    override fun getPriceMicros(): String {
        // Micros are not read from the JSON, so this is empty for every product.
        return ""
    }

    override fun getSku(): String {
        return originalJson.optString("productID")
    }

    override fun getTitle(): String {
        return originalJson.optString("title")
    }

    override fun getType(): String {
        return productType
    }

    override fun toString(): String {
        return "MRGSBillingProduct(originalJson=$originalJson, productType='$productType')"
    }
}
