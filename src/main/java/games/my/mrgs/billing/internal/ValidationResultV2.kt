/*
 * Reads a server validation answer held as a JSONObject, and every getter parses originalJson
 * again on each call. Most getters check a top-level key first and otherwise fall back to the
 * nested "response" object. Product data comes from the "sq" key or from the response's "products"
 * array. The secondary constructor wraps a cached TransactionRecord receipt and sets isCache to
 * true. Absent values fall back to 0, false or empty strings.
 */
package games.my.mrgs.billing.internal

import org.json.JSONObject

internal class ValidationResultV2(
    val originalJson: JSONObject,
    val isCache: Boolean = false,
) {

    constructor(record: TransactionRecord) : this(record.receipt, true)

    /**
     * This is null when there is no "response" object, and an empty string when the response lacks
     * the key.
     */
    val developerPayload: String?
        get() = originalJson.optJSONObject("response")?.optString("developerPayload")

    val expiryTime: Long
        get() = when {
            // For example, {"response":{"expiresDate":5}} gives 5. A missing response object
            // yields null and then 0.
            originalJson.has("expiresDate") -> originalJson.optLong("expiresDate")
            else -> originalJson.optJSONObject("response")?.optLong("expiresDate")
        } ?: 0

    val isSuccessful: Boolean
        get() = when {
            // Only the presence of "error" or "errorText" marks a failure, whatever the value.
            // "error" takes priority, and message follows the same order.
            originalJson.has("error") -> false
            originalJson.has("errorText") -> false
            else -> true
        }

    val message: String
        get() = when {
            originalJson.has("error") -> originalJson.optString("error")
            originalJson.has("errorText") -> originalJson.optString("errorText")
            else -> ""
        }

    val productId: String
        get() {
            return when {
                // With "sq" present, its value is the only product id. Otherwise the first entry
                // of products is used, or "" if there are none.
                originalJson.has("sq") -> originalJson.optString("sq", "")
                else -> productIds.firstOrNull().orEmpty()
            }
        }

    val productIds: List<String>
        get() = when {
            originalJson.has("sq") -> listOf(originalJson.optString("sq", ""))
            else -> products.map { it.optString("productId") }
        }

    private val products: List<JSONObject>
        get() {
            val list = mutableListOf<JSONObject>()
            // Entries in the products array that are not JSON objects are skipped.
            originalJson.optJSONObject("response")?.optJSONArray("products")?.let { array ->
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let {
                        list.add(it)
                    }
                }
            }
            return list
        }

    val transactionId: String
        get() = when {
            originalJson.has("transactionId") -> originalJson.optString("transactionId", "")
            else -> originalJson.optJSONObject("response")?.optString("transactionId", "")
        } ?: ""

    val usd: Double
        get() = when {
            // A top-level paymentAmount replaces the sum. Otherwise, products with amounts 1.5 and
            // 2.0 give 3.5, and a missing amount counts as 0.0.
            originalJson.has("paymentAmount") -> originalJson.optDouble("paymentAmount", 0.0)
            else -> products.sumOf {
                it.optDouble("paymentAmount", 0.0)
            }
        }

    val isIntroductoryPeriod: Boolean
        get() = when {
            originalJson.has("isInIntroOfferPeriod") -> originalJson.optBoolean("isInIntroOfferPeriod")
            else -> originalJson.optJSONObject("response")?.optBoolean("isInIntroOfferPeriod")
        } ?: false

    val isTrialPeriod: Boolean
        get() = when {
            originalJson.has("isTrialPeriod") -> originalJson.optBoolean("isTrialPeriod")
            else -> originalJson.optJSONObject("response")?.optBoolean("isTrialPeriod")
        } ?: false

    val isSandbox: Boolean
        get() = when {
            // At the top level isTestPurchase is read as an integer that must equal 1. Inside
            // "response" it is read as a boolean instead.
            originalJson.has("isTestPurchase") -> originalJson.optInt("isTestPurchase", 0) == 1
            else -> originalJson.optJSONObject("response")?.optBoolean("isTestPurchase")
        } ?: false

    override fun toString(): String {
        return "ValidationResult(originalJson=$originalJson, isCache=$isCache)"
    }
}
