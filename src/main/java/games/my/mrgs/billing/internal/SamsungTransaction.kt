/*
 * Exposes a Samsung PurchaseVo as a billing transaction, reading each field from the wrapped
 * purchase on every access.
 */
package games.my.mrgs.billing.internal

import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

internal class SamsungTransaction internal constructor(
    private val purchase: PurchaseVo
) : BillingTransaction() {

    override val passThroughParam: String?
        get() = purchase.passThroughParam

    override val itemId2: String
        get() = purchase.itemId

    /**
     * Both the transaction id and the receipt return the purchase id, so the two values always
     * match.
     */
    override val transactionId: String
        get() = receipt

    override val paymentId3: String
        get() = purchase.paymentId

    override val receipt: String
        get() = purchase.purchaseId

    override val verifyUrl2: String
        get() = purchase.verifyUrl

    override val isConsumable: Boolean
        get() = purchase.isConsumable

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase)"
    }
}
