/*
 * Loads Play Billing product details for a set of ids and types and hands the wrapped products to
 * a single callback, making one query per product type. The constructor sorts the ids into an
 * in-app query and a subscription query and queues them, in-app first. collect stores the callback
 * and starts the chain. Each successful result appends its products and starts the next query, and
 * an empty queue reports everything gathered. A failed query reports an error and stops the chain,
 * so the later queries never run.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import java.util.LinkedList
import java.util.Queue
import java.util.TreeMap

class GoogleProductCollector internal constructor(
    private val client: BillingClient,
    products: Set<common.SkuItem>
) : Collector<List<GoogleProduct>> {

    private var callback: Collector.ResultCallback<List<GoogleProduct>>? = null

    /**
     * Maps each requested id to its caller-given type, so fetched products keep the type string
     * passed in rather than the billing client's type.
     */
    private val productTypeById = TreeMap<String, String>()
    private val details = ArrayList<GoogleProduct>(products.size)

    private val pendingQueries: Queue<Pair<String, List<QueryProductDetailsParams.Product>>> = LinkedList()

    init {
        val inApps = ArrayList<QueryProductDetailsParams.Product>()
        val subscriptions = ArrayList<QueryProductDetailsParams.Product>()

        for (product in products) {
            productTypeById[product.first] = product.second

            val productBuilder = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(product.first)

            // Only the type "subs" is queried as a subscription; any other type string is queried
            // as an in-app product.
            if ("subs" == product.second) {
                productBuilder.setProductType(BillingClient.ProductType.SUBS)
                subscriptions.add(productBuilder.build())
            } else {
                productBuilder.setProductType(BillingClient.ProductType.INAPP)
                inApps.add(productBuilder.build())
            }
        }

        if (inApps.isNotEmpty()) {
            pendingQueries.add(BillingClient.ProductType.INAPP to inApps)
        }

        if (subscriptions.isNotEmpty()) {
            pendingQueries.add(BillingClient.ProductType.SUBS to subscriptions)
        }
    }

    override fun collect(callback: Collector.ResultCallback<List<GoogleProduct>>) {
        this.callback = callback
        runNextQuery()
    }

    private fun runNextQuery() {
        pendingQueries.poll()?.let { pair ->
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(pair.second)
                .build()
            client.queryProductDetailsAsync(params, ::onQueryResult)
        } ?: run {
            // Also reached straight away when no products were given, which reports an empty list.
            callback?.onSuccess(details)
        }
    }

    private fun onQueryResult(result: BillingResult, productDetailsResult: QueryProductDetailsResult) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            addProducts(productDetailsResult.productDetailsList)
            runNextQuery()
        } else {
            MRGSLog.d("MRGSBillingCollector Load products failed: $result")
            val responseCode = result.responseCode
            val debugMessage: String = result.debugMessage
            val error: MRGSError = MRGSBillingError.google(
                responseCode,
                if (debugMessage.isNotEmpty()) debugMessage else "Error loading skuDetails. Response code: $responseCode"
            )
            callback?.onFailed(error)
        }
    }

    private fun addProducts(fetched: List<ProductDetails>) {
        for (productDetails in fetched) {
            val type = productTypeById[productDetails.productId]
            details.add(GoogleProduct(productDetails, type!!))
        }
    }
}
