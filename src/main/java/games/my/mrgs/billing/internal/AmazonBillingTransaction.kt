/*
 * Wraps an Amazon Receipt and the buyer's UserData as a Transaction and reads each value on
 * demand. The receipt's JSON text is the receipt data, its receipt id is the transaction id, and
 * the caller supplies the payload.
 */
package games.my.mrgs.billing.internal

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData

internal class AmazonBillingTransaction(
    private val receipt: Receipt,
    private val userData: UserData,
    override val developerPayload: String?,
) : Transaction() {

    override val sku: String
        get() = receipt.sku

    override val receiptData: String
        get() = receipt.toJSON().toString()

    override val transactionId: String
        get() = receipt.receiptId

    /**
     * This is an extra member that is not part of the overridden Transaction properties.
     */
    val userId: String
        get() = userData.userId

    override fun toString(): String {
        return "MRGSBillingTransaction(receipt=$receipt, userData=$userData, developerPayload=$developerPayload)"
    }
}
