/*
 * Exposes a Huawei purchase record through the shared transaction properties, using its payment id
 * as the order id and its signed request as the signature.
 */
package games.my.mrgs.billing.internal

class HuaweiTransaction(
    private val purchase: Purchase
) : Transaction() {

    override val developerPayload: String?
        get() = purchase.developerPayload

    override val sku: String
        get() = purchase.sku

    override val originalJson: String
        get() = purchase.originalPurchase.toString()

    override val signature: String
        get() = purchase.signedRequest

    override val orderId: String
        get() = purchase.paymentId

    val currency: String
        get() = purchase.currency

    val price: String
        get() = purchase.price

    val purchaseToken: String
        get() = purchase.purchaseToken

    /**
     * Acknowledged here means the purchase record is marked consumed.
     */
    val isAcknowledged: Boolean
        get() = purchase.isConsumed

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase)"
    }
}
