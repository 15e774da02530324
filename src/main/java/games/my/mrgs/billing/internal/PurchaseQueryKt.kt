/*
 * Queries purchases from a PurchaseClient across one or more product types and reports one merged
 * list to the caller's listener. Each query starts only after the previous one's callback. A queue
 * of types and a single shared accumulator travel through each step. A failed query stops the
 * chain and is reported at once.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.QueryPurchasesListener
import java.util.LinkedList
import java.util.Queue

internal fun PurchaseClient.queryAllPurchases(
    productType: String,
    callback: QueryPurchasesListener
) {
    // "all" expands to both in-app and subscription queries, run one after another.
    val productTypeQueue = if (productType == "all") {
        LinkedList(listOf("inapp", "subscription"))
    } else {
        LinkedList(listOf(productType))
    }

    val accumulatedPurchases = mutableListOf<PurchaseData>()
    queryNextPage(productTypeQueue, this, callback, accumulatedPurchases)
}

private fun queryNextPage(
    productTypeQueue: Queue<String>,
    client: PurchaseClient,
    listener: QueryPurchasesListener,
    accumulatedPurchases: MutableList<PurchaseData>
) {
    // The queue is never empty here: the initial queue holds at least one type, and the next query
    // starts only when more types remain.
    val productType = productTypeQueue.poll()

    val pageListener = QueryPurchasesListener { result, purchases ->
        onPurchasesPage(listener, accumulatedPurchases, productTypeQueue, client, result, purchases)
    }
    client.queryPurchasesAsync(productType, pageListener)
}

private fun onPurchasesPage(
    listener: QueryPurchasesListener,
    accumulatedPurchases: MutableList<PurchaseData>,
    productTypeQueue: Queue<String>,
    client: PurchaseClient,
    result: IapResult,
    purchases: List<PurchaseData>?
) {
    // On failure, purchases gathered from earlier types are dropped, and the listener gets only
    // this call's list.
    if (result.isFailure) {
        listener.onPurchasesResponse(result, purchases)
        return
    }

    // A successful page is expected to carry a list, because !! throws NullPointerException on
    // null.
    accumulatedPurchases.addAll(purchases!!)

    // For "all", a successful inapp query leaves "subscription" queued and starts it. When that
    // also succeeds, the queue is empty and the listener gets both lists together.
    if (productTypeQueue.isEmpty()) {
        listener.onPurchasesResponse(result, accumulatedPurchases)
    } else {
        queryNextPage(productTypeQueue, client, listener, accumulatedPurchases)
    }
}
