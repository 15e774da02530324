/*
 * Holds a validated transaction's id, user id, receipt JSON and creation time in seconds,
 * converting to and from JSON under the keys transactionId, userId, validationResult and
 * timestamp. Equality and hashing use only the id and user id, so the same transaction recorded
 * again with another receipt or time counts as a duplicate.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGSUtils
import org.json.JSONException
import org.json.JSONObject

class TransactionRecord @JvmOverloads constructor(
    val transactionId: String,
    val userId: String,
    val receipt: JSONObject,
    val timestamp: Long = MRGSUtils.currentTimeSeconds().toLong()
) {
    /**
     * Every key is required, and the get calls throw JSONException when one is missing or has the
     * wrong type; the receipt is read from validationResult.
     */
    constructor(jsonObject: JSONObject) : this(
        jsonObject.getString("transactionId"),
        jsonObject.getString("userId"),
        jsonObject.getJSONObject("validationResult"),
        jsonObject.getLong("timestamp")
    )

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("transactionId", transactionId)
            put("userId", userId)
            put("timestamp", timestamp)
            put("validationResult", receipt)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other.javaClass != TransactionRecord::class.java) return false

        other as TransactionRecord

        return this.transactionId == other.transactionId &&
            this.userId == other.userId
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal records always share a hash, for example 31
        // times the id's hash plus the user id's hash.
        return transactionId.hashCode() * 31 + userId.hashCode()
    }
}
