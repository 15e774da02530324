/*
 * Gathers owned purchases from IapClient for the consumable, non-consumable and subscription price
 * types, one query at a time, with each next query started from the previous success listener.
 * Results are appended to a single list, which is passed to the callback once the queue is empty,
 * while the first failure reports error code 1 and ends the chain. The queue and list are never
 * refilled or cleared, so a second collect on the same instance reports the earlier list at once
 * without querying.
 */
package games.my.mrgs.billing.internal

import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import java.util.LinkedList
import java.util.Queue

internal class OwnedPurchasesCollector(
    private val client: IapClient,
) : Collector<List<PurchaseResultInfo>> {

    private var callback: Collector.ResultCallback<List<PurchaseResultInfo>>? = null

    // Price types are queried one after another; results are accumulated in purchases.
    private val pendingPriceTypes: Queue<Int> = LinkedList<Int>().apply {
        add(IapClient.PriceType.IN_APP_CONSUMABLE)
        add(IapClient.PriceType.IN_APP_NONCONSUMABLE)
        add(IapClient.PriceType.IN_APP_SUBSCRIPTION)
    }

    private val purchases = ArrayList<PurchaseResultInfo>()

    override fun collect(callback: Collector.ResultCallback<List<PurchaseResultInfo>>) {
        this.callback = callback
        queryNextPriceType()
    }

    private fun queryNextPriceType() {
        // poll gives null once all three types are used, which sends control to the elvis branch
        // that delivers the purchases.
        val priceType = pendingPriceTypes.poll()
        priceType?.also {
            val req = OwnedPurchasesReq().also { req ->
                req.priceType = it
            }
            val task = client.obtainOwnedPurchases(req)
            task.addOnSuccessListener { result -> handleOwnedPurchases(result) }
            task.addOnFailureListener { e -> handleQueryError(e) }
        } ?: callback?.onSuccess(purchases)
    }

    private fun handleOwnedPurchases(result: OwnedPurchasesResult?) {
        // A null result adds nothing but still moves on to the next price type.
        result?.also {
            it.inAppPurchaseDataList?.forEachIndexed { index, inAppPurchaseData ->
                purchases += PurchaseResultInfo().also { purchaseResultInfo ->
                    purchaseResultInfo.inAppPurchaseData = inAppPurchaseData
                    // Each purchase is paired with the signature at the same index in the result's
                    // signature list.
                    purchaseResultInfo.inAppDataSignature = it.inAppSignature[index]
                }
            }
        }
        queryNextPriceType()
    }

    private fun handleQueryError(e: Exception) {
        MRGSLog.d("MRGSBillingCollector Error restore transactions: $e")
        // No further price types are queried after a failure, and purchases gathered so far are
        // not passed to the callback.
        val billingError = MRGSBillingError.MRGSBillingError(1, e.message)!!
        callback?.onFailed(billingError)
    }
}
