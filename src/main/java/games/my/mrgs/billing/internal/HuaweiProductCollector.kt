/*
 * Loads Huawei IAP product info for a set of ids and types and reports all the products to one
 * callback, sending the requests one at a time. The constructor groups the ids by type into price
 * types 0, 1 and 2 and queues each group in chunks. collect stores the callback and starts the
 * first request. Each success appends its products and requests the next chunk, and an empty queue
 * reports the collected list. A failure reports an error and stops the chain.
 */
package games.my.mrgs.billing.internal

import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import java.util.LinkedList
import java.util.Queue

internal class HuaweiProductCollector(
    private val client: IapClient,
    products: Set<Pair<String, String>>
) : Collector {

    private val skus = ArrayList<HuaweiBillingProduct>(products.size)
    private val pendingRequests: Queue<Pair<Int, List<String>>> = LinkedList()
    private var callback: Collector.ResultCallback<List<HuaweiBillingProduct>>? = null

    init {
        val consumables = ArrayList<String>()
        val nonConsumables = ArrayList<String>()
        val subscriptions = ArrayList<String>()

        for (product in products) {
            // Ids with any other type are only logged and never requested.
            when (product.second) {
                "cons" -> consumables.add(product.first)
                "noncons" -> nonConsumables.add(product.first)
                "subs" -> subscriptions.add(product.first)
                else -> MRGSLog.d("MRGSBillingCollector unknown product type: ${product.first}")
            }
        }

        if (consumables.isNotEmpty()) {
            enqueueRequests(0, consumables)
        }

        if (nonConsumables.isNotEmpty()) {
            enqueueRequests(1, nonConsumables)
        }

        if (subscriptions.isNotEmpty()) {
            enqueueRequests(2, subscriptions)
        }
    }

    // Splits the ids into chunks of at most MAX_PRODUCT_COUNT per request.
    private fun enqueueRequests(priceType: Int, skuList: List<String>) {
        // Example: 400 ids give chunks of 350 and 50, queued in that order.
        for (from in 0..skuList.size step MAX_PRODUCT_COUNT) {
            val to = from + MAX_PRODUCT_COUNT
            val item = skuList.subList(from, to.coerceAtMost(skuList.size))
            pendingRequests.add(priceType to item)
        }
    }

    override fun collect(callback: Collector.ResultCallback<List<HuaweiBillingProduct>>) {
        this.callback = callback
        requestNext()
    }

    private fun requestNext() {
        pendingRequests.poll()?.let { request ->
            val task = client.obtainProductInfo(
                ProductInfoReq().apply {
                    priceType = request.first
                    productIds = request.second
                }
            )
            task.addOnSuccessListener(::onProductInfo)
            task.addOnFailureListener(::onProductInfoFailure)
        } ?: run { callback?.onSuccess(skus) }
    }

    private fun onProductInfo(result: ProductInfoResult?) {
        // A null result adds nothing but still moves on to the next request.
        if (result != null) {
            for (info in result.productInfoList) {
                skus.add(HuaweiBillingProduct(info!!))
            }
        }

        requestNext()
    }

    private fun onProductInfoFailure(e: Exception) {
        MRGSLog.d("MRGSBillingCollector Error loading skuDetails: $e")
        // Failures are reported with code 1 and the exception message.
        val error = MRGSBillingError.MRGSBillingError(1, e.message)!!
        callback?.onFailed(error)
    }

    private companion object {
        const val MAX_PRODUCT_COUNT = 350
    }
}
