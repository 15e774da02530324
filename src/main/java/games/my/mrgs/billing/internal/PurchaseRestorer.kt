/*
 * Collects owned purchases for several product types from a BillingClient, querying one type at a
 * time. restore stores the callback and starts the chain. Each async result appends its purchases
 * and starts the next query, and once the queue is empty the combined list is delivered. A failed
 * query is logged and skipped, so the callback still fires with whatever was gathered.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.utils.optional.Consumer
import java.util.LinkedList

internal class PurchaseRestorer private constructor(private val client: BillingClient,
                                                    productTypes: List<String>) {

    private val purchases: MutableList<Purchase> = ArrayList()
    /**
     * poll consumes this queue, and neither the queue nor purchases is ever reset. A second
     * restore therefore delivers the earlier purchases right away.
     */
    private val pendingTypes: LinkedList<String> = LinkedList(productTypes)
    private var callback: Consumer<List<Purchase>>? = null

    companion object {
        @JvmStatic
        fun create(client: BillingClient, productTypes: List<String>): PurchaseRestorer {
            return PurchaseRestorer(client, productTypes)
        }
    }

    fun restore(callback: Consumer<List<Purchase>>) {
        this.callback = callback
        queryNextType()
    }

    // Queries the product types one after another and hands over all collected purchases at the end.
    private fun queryNextType() {
        // poll returns null once the queue is empty, which ends the chain. With an empty types
        // list, the callback fires immediately with an empty list.
        val productType = pendingTypes.poll()

        if (productType == null) {
            // The callback receives the live purchases list itself.
            callback?.accept(purchases)
            return
        }

        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build()

        client.queryPurchasesAsync(queryPurchasesParams) { result, list ->
            handleQueryResult(result, list)
        }
    }

    private fun handleQueryResult(result: BillingResult, list: List<Purchase>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases.addAll(list)
        } else {
            MRGSLog.d("MRGSBillingCollector restoreTransaction, failed cause: $result")
        }
        queryNextType()
    }
}
