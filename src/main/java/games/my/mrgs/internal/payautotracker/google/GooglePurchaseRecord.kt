/*
 * Adapts a billing Purchase and its ProductType to PurchaseItem and can be saved and restored as
 * JSON. toJson writes original_json, signature and product_type, which is what the JSON
 * constructor reads back. Both constructors derive the id from a hash of the purchase token, so a
 * restored record keeps the same id.
 */
package games.my.mrgs.internal.payautotracker.google

import com.android.billingclient.api.Purchase
import games.my.mrgs.MRGSUtils
import games.my.mrgs.internal.payautotracker.ProductType
import games.my.mrgs.internal.payautotracker.PurchaseItem
import org.json.JSONObject

internal class GooglePurchaseRecord : PurchaseItem {

    /**
     * Hashing once here spares getId from rehashing the token on every call.
     */
    private val hashedToken: String
    private val purchase: Purchase
    private val type: ProductType

    constructor(purchase: Purchase, type: ProductType) {
        this.purchase = purchase
        this.type = type
        this.hashedToken = MRGSUtils.hashString(purchase.purchaseToken)
    }

    /**
     * Needs all three keys written by toJson. getString throws JSONException when one is missing,
     * and typeOf throws for an unrecognised type string.
     */
    constructor(json: JSONObject) {
        val originalJson = json.getString("original_json")
        val signature = json.getString("signature")
        purchase = Purchase(originalJson, signature)
        type = typeOf(json.getString("product_type"))
        hashedToken = MRGSUtils.hashString(purchase.purchaseToken)
    }

    /**
     * orderId can be null for some purchases, so the transaction id is nullable.
     */
    override fun getTransactionId(): String? = purchase.orderId

    override fun getProductType(): ProductType = type

    override fun getPurchaseToken(): String = purchase.purchaseToken

    override fun getProducts(): List<String> = purchase.products

    override fun getSignature(): String = purchase.signature

    override fun getPurchaseTime(): Long = purchase.purchaseTime

    /**
     * Parses originalJson again on every call, so each caller gets its own JSONObject.
     */
    override fun getDetailsJson(): JSONObject = JSONObject(purchase.originalJson)

    override fun getId(): String = hashedToken

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("original_json", purchase.originalJson)
            put("signature", purchase.signature)
            put("product_type", type.value)
        }
    }

    companion object {
        /**
         * Matches on the stored value of each ProductType entry, which is the same string toJson
         * writes.
         */
        private fun typeOf(value: String): ProductType {
            return ProductType.entries.firstOrNull { it.value == value }
                ?: throw IllegalStateException("Unknown type: $value")
        }
    }
}
