/*
 * Defines the purchase record that billing code passes around: subclasses must supply a
 * transaction id and SKU, and every other field has a fallback value, so a subclass only overrides
 * what its store actually reports.
 */
package games.my.mrgs.billing.internal

abstract class Transaction {
    open val developerPayload: String?
        get() = null

    open val errorCode: Int
        get() = -1

    abstract val transactionId: String

    abstract val sku: String

    open val purchaseTime: Long
        get() = 0

    open val quantity: Int
        get() = 1

    open val currency: String
        get() = ""

    open val price: String
        get() = ""

    open val status: TransactionStatus
        get() = TransactionStatus.PURCHASED

    open val purchaseState: Int
        get() = 0

    open val originalJson: String
        get() = ""

    open val signature: String
        get() = ""

    open val orderId: String
        get() = transactionId

    open val productId: String
        get() = sku

    open val rawStatus: Int
        get() = purchaseState

    enum class TransactionStatus {
        PURCHASED,
        PENDING,
        FAILED
    }
}
