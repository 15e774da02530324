package games.my.mrgs.analytics.internal

import games.my.mrgs.MRGSLog
import org.json.JSONObject

/**
 * logic to check payment validation
 * multi payment are available in the controller, so [products] might have multiple items inside
 * @param json
 * <code>
 * {"productId":"com.package.purchaseId","price":0.99,"currency":"RUB", "quantity": 1},
 * {"productId":"com.package.purchaseId","price":0.99,"currency":"RUB", "quantity": 1},
 * {"productId":"com.package.purchaseId","price":0.99,"currency":"RUB", "quantity": 1}
 * </code>
 *
 */
internal class PaymentCheck(private val json: JSONObject) {

    /**
     * Throws when productId, price or currency is missing or has the wrong type. Only quantity has
     * a default.
     */
    internal class Product(json: JSONObject) {

        /**
         * Product id from Store
         */
        val productId: String = json.getString("productId")
        /**
         * Price of product
         */
        val price: Double = json.getDouble("price")
        /**
         * ISO currency code (USD, RUB)
         */
        val currency: String = json.getString("currency")
        /**
         * quantity of purchases, 1 by default
         */
        val quantity: Int = json.optInt("quantity", 1)
    }

    /**
     * code matches the response's "status" field. Unmatched codes become UNKNOWN in paymentStatus.
     */
    internal enum class PaymentStatus(val code: Int) {
        /**
         * Just unknown, reserved
         */
        UNKNOWN(-1),

        /**
         * just ok (payment is close, validation OK)
         */
        OK(0),

        /**
         * validation was make some times before (first time AppsFlyer should send the data)
         */
        ALREADY_EXIST(1),

        /**
         * purchase exist and not closed, controller will close this purchase
         */
        EXIST_AND_CLOSED(2)
    }

    val transactionId: String
    val isTrialPeriod: Boolean
    val isTestPurchase: Boolean
    val isSubscription: Boolean
    val shouldSendToAppsflyer: Boolean

    init {
        // no transactionId - payment cannot be checked
        val transaction = json.getString("transactionId")
        // getString already throws when the key is absent. This adds the empty-string case and
        // fails with IllegalArgumentException.
        require(!transaction.isNullOrEmpty()) { "transactionId cannot be null or empty" }
        transactionId = transaction

        // states
        isTrialPeriod = json.optBoolean("isTrialPeriod")
        isTestPurchase = json.optBoolean("isTestPurchase")
        isSubscription = json.optBoolean("isSubscription")
        // Unlike the other flags, a missing sendToAf defaults to true, so the client reports
        // unless told not to.
        shouldSendToAppsflyer = json.optBoolean("sendToAf", true)
    }

    /**
     * unsupported status will return from controller
     */
    val paymentStatus: PaymentStatus
        get() {
            // Read on every access. A missing or non-numeric status gives -1, which maps to
            // UNKNOWN.
            val statusCode = json.optInt("status", -1)
            val status = PaymentStatus.values().firstOrNull { it.code == statusCode }
            return status ?: PaymentStatus.UNKNOWN
        }

    val products: List<Product>
        get() {
            // Rebuilt on every access. The list is empty when products is absent or not an array.
            val result = mutableListOf<Product>()
            if (json.has("products")) {
                val products = json.optJSONArray("products")
                products?.let { array ->
                    for (i in 0 until array.length()) {
                        // A non-object element or one with a bad field throws in Product and is
                        // skipped. E.g. [{valid}, 5, {valid}] yields two products.
                        try {
                            array.optJSONObject(i).also {
                                val product = Product(it)
                                result.add(product)
                            }
                        } catch (error: Exception) {
                            MRGSLog.d("MRGSAppsflyer error: $error")
                        }
                    }
                }
            }
            return result
        }

    /**
     * this method returns TRUE when there is first AppsFlyer purchase request, should be validated at 200
     * @return TRUE when the transaction wasn't send to AppsFlyer before, FALSE otherwise
     */
    val isFirstClientValidation: Boolean
        get() {
            val defaultStatus = PaymentStatus.UNKNOWN
            val status = json.optInt("status", defaultStatus.code)

            // no status - should do nothing
            if (status < 0) {
                return false
            }

            // An explicit flag overrides the status check. E.g. status 1 with
            // isFirstClientValidation true returns true.
            return if (json.has("isFirstClientValidation")) {
                json.optBoolean("isFirstClientValidation", false)
            } else {
                // old API -> must check status only
                status == PaymentStatus.OK.code
            }
        }

    override fun toString(): String = json.toString()
}
