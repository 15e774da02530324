/*
 * Exposes a Samsung OwnedProductVo as a BillingTransaction. passThroughParam is the developer
 * payload and paymentId is the transaction id. purchaseId serves as both the receipt and the
 * receipt data.
 */
package games.my.mrgs.billing.internal

import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo

internal class SamsungBillingTransaction(private val purchase: OwnedProductVo) : BillingTransaction() {

    override val developerPayload: String?
        get() = purchase.passThroughParam

    override val sku: String
        get() = purchase.itemId

    override val receiptData: String
        get() = receipt

    override val transactionId: String
        get() = purchase.paymentId

    override val receipt: String
        get() = purchase.purchaseId

    override val isConsumable: Boolean
        get() = purchase.isConsumable

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase)"
    }
}
