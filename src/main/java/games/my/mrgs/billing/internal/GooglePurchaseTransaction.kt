/*
 * Exposes a Play Billing Purchase through the shared transaction properties, reading each value
 * from the purchase on every access.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.Purchase

class GooglePurchaseTransaction(
    private val purchase: Purchase,
    override val developerPayload: String?,
) : Transaction() {

    /**
     * The transaction id is the order id, so it also falls back to the purchase token.
     */
    override val transactionId: String
        get() = orderId

    override val purchaseState: Int
        get() = purchase.purchaseState

    /**
     * Only the first product id of the purchase is reported as the sku, while products lists all
     * of them.
     */
    override val sku: String
        get() = purchase.products.first()

    override val purchaseTime: Long
        get() = purchase.purchaseTime

    val products: List<String>
        get() = purchase.products

    override val quantity: Int
        get() = purchase.quantity

    override val originalJson: String
        get() = purchase.originalJson

    override val signature: String
        get() = purchase.signature

    override val status: TransactionStatus
        get() = when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> TransactionStatus.PURCHASED
            Purchase.PurchaseState.PENDING -> TransactionStatus.PENDING
            else -> TransactionStatus.FAILED
        }

    val purchaseToken: String
        get() = purchase.purchaseToken

    val isAcknowledged: Boolean
        get() = purchase.isAcknowledged

    // Falls back to the purchase token when there is no order id.
    override val orderId: String
        get() = purchase.orderId.orEmpty().ifEmpty {
            purchase.purchaseToken
        }

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase, developerPayload=$developerPayload)"
    }
}
