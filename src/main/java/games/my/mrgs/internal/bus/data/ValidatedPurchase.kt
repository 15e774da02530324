package games.my.mrgs.internal.bus.data

import org.json.JSONObject

/**
 * A purchase the server confirmed: its store, order (transaction) id, purchase token and the
 * server's answer as JSON.
 */
data class ValidatedPurchase(
    val paymentSource: PaymentSource,
    val orderId: String,
    val purchaseToken: String,
    val json: String
) {
    /** A product of the answer; each flag is the product's own, else the answer's. */
    class Product(private val product: JSONObject, private val answer: JSONObject) {
        private fun flag(name: String) = product.optBoolean(name, answer.optBoolean(name))

        val productId: String = product.getString("productId")
        val price: Double = product.getDouble("price")
        val currency: String = product.getString("currency")
        val quantity: Int = product.optInt("quantity", 1)
        val isTrial = flag("isTrialPeriod")
        val isSubscription = flag("isSubscription")
        val isIntroductoryOffer = flag("isInIntroOfferPeriod")
        private val status = product.optInt("status", answer.optInt("status", -1))
        val isNewSubscription = product.optBoolean("isNewSubscription", status == 0)

        /** Not reported from the client yet: the server's first client validation, or status 0 without that flag. */
        val isPending = status >= 0 && if (product.has("isFirstClientValidation") || answer.has("isFirstClientValidation")) {
            flag("isFirstClientValidation")
        } else {
            status == 0
        }
    }

    val products: List<Product>
        get() {
            val answer = JSONObject(json)
            val array = answer.optJSONArray("products") ?: return emptyList()
            return (0 until array.length()).map { Product(array.getJSONObject(it), answer) }
        }

    /** A purchase the server doesn't report itself (sendToAf) with a product still to report. */
    val isPending: Boolean
        get() = JSONObject(json).optBoolean("sendToAf", true) && products.any { it.isPending }
}
