/*
 * Reports Google Play purchases to a listener and looks up product details for receipts. After
 * start, a check runs when billing setup succeeds, when the client reports a purchase update, and
 * on each activity-resume event. Each check queries in-app and subscription purchases together and
 * passes the combined list to the listener. Checks run on the main dispatcher under one mutex, so
 * deliveries never overlap, while the billing queries themselves run on IO. fetchPurchases is
 * separate from checks: it queries each product type once with deduplicated ids and pairs every
 * receipt with the serialized details that were found.
 */
package games.my.mrgs.internal.payautotracker.google

import android.app.Application
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.payautotracker.JsonConvertible
import games.my.mrgs.internal.payautotracker.PayAutoTracker
import games.my.mrgs.internal.payautotracker.ProductType
import games.my.mrgs.internal.payautotracker.PurchaseItem
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class GoogleBillingAdapter(
    context: Context,
    private val scope: CoroutineScope,
) : PayAutoTracker, BillingClientStateListener {

    override val paymentSource: PaymentSource = PaymentSource.GOOGLE

    /**
     * Makes each query-and-deliver finish before the next begins, so triggers that arrive close
     * together wait in turn instead of interleaving.
     */
    private val mutex = Mutex()
    /**
     * Registered with the Application in init; its eventFlow is collected only while collectionJob
     * runs.
     */
    private val lifecycleCallbacks = ActivityLifecycleTracker()

    /**
     * True means idle. start swaps true to false and stop swaps false to true, so a repeated start
     * or stop does nothing until the other has run.
     */
    private val started = AtomicBoolean(true)
    /**
     * The update callback ignores the purchases it is handed and starts a full re-query instead,
     * so the listener always receives the complete owned set rather than a delta.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener { result, purchases ->
            onPurchasesUpdated(
                result = result,
                purchases = purchases,
            )
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    /**
     * Kept so that stop can cancel the collection that start launched.
     */
    private var collectionJob: Job? = null
    private var listener: PayAutoTracker.Listener? = null

    /**
     * Registration happens at construction, outside start and stop. The cast throws if
     * applicationContext is not an Application.
     */
    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    override fun start() {
        if(started.compareAndSet(true, false)) {
            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#start")
            // Setup completes asynchronously in onBillingSetupFinished, which triggers the first
            // check when the result is OK.
            billingClient.startConnection(this)
            // Every event from eventFlow leads to one check through onActivityResumed.
            collectionJob = scope.launch(Dispatchers.Main) {
                lifecycleCallbacks.eventFlow.collect { onActivityResumed() }
            }
        }
    }

    override fun stop() {
        if(started.compareAndSet(false, true)) {
            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#stop")
            // Collection is cancelled before the connection ends, so no further resume events
            // start new checks.
            collectionJob?.cancel()
            collectionJob = null
            billingClient.endConnection()
        }
    }

    /**
     * Fire-and-forget: launches on the shared scope and returns at once. Multiple triggers produce
     * multiple queued checks.
     */
    private fun checkPurchases() {
        scope.launch(Dispatchers.Main) {
            // With no listener, the safe call skips queryPurchasesAsync entirely, so nothing is
            // queried or delivered.
            mutex.withLock { listener?.onPurchases(queryPurchasesAsync()) }
        }
    }

    private fun onActivityResumed() {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#onActivityResumed")
        checkPurchases()
    }

    private fun onPurchasesUpdated(
        result: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling], onPurchasesUpdated: $result, purchases: ${purchases?.size}")
        checkPurchases()
    }

    private suspend fun queryProductDetails(products: List<QueryProductDetailsParams.Product>): List<ProductDetails> = withContext(Dispatchers.IO) {
        // An empty list returns immediately without calling the billing client.
        if(products.isEmpty()) return@withContext emptyList()

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()
        // Suspends until the callback fires. The result code is not checked, so whatever list the
        // result carries is returned. The isActive guard avoids resuming a continuation that was
        // already cancelled.
        return@withContext suspendCancellableCoroutine { cont ->
            billingClient.queryProductDetailsAsync(
                params,
                object : ProductDetailsResponseListener {
                    override fun onProductDetailsResponse(
                        result: BillingResult,
                        details: QueryProductDetailsResult,
                    ) {
                        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryProducts: $result, details: $details")
                        if(cont.isActive) {
                            cont.resume(details.productDetailsList)
                        }
                    }
                }
            )
        }
    }

    /**
     * Runs the INAPP and SUBS queries concurrently as children of this IO context. A non-OK
     * response yields an empty list for that type only, so one failing query does not discard the
     * other's purchases.
     */
    private suspend fun queryPurchasesAsync(): List<GooglePurchaseRecord> = withContext(Dispatchers.IO) {
        val inapps = async {
            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [INAPP]")
            val params = QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP.toQueryString()).build()
            suspendCancellableCoroutine<List<GooglePurchaseRecord>> { cont ->
                billingClient.queryPurchasesAsync(
                    params,
                    object : PurchasesResponseListener {
                        override fun onQueryPurchasesResponse(
                            result: BillingResult,
                            purchases: MutableList<Purchase>,
                        ) {
                            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [INAPP]: $result, purchases: ${purchases.size}}")
                            val data = mutableListOf<GooglePurchaseRecord>()
                            // For example, if the response is not OK but reports two purchases,
                            // they are dropped and an empty list is returned.
                            if(result.responseCode == BillingClient.BillingResponseCode.OK && purchases.isNotEmpty()) {
                                for(purchase in purchases) {
                                    data += GooglePurchaseRecord(purchase, ProductType.INAPP)
                                }
                            }
                            if(cont.isActive) {
                                cont.resume(data)
                            }
                        }
                    }
                )
            }
        }

        val subs = async {
            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [SUBS]")
            val params = QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS.toQueryString()).build()
            suspendCancellableCoroutine<List<GooglePurchaseRecord>> { cont ->
                billingClient.queryPurchasesAsync(
                    params,
                    object : PurchasesResponseListener {
                        override fun onQueryPurchasesResponse(
                            result: BillingResult,
                            purchases: MutableList<Purchase>,
                        ) {
                            MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#queryPurchases [SUBS]: $result, purchases: ${purchases.size}}")
                            val data = mutableListOf<GooglePurchaseRecord>()
                            if(result.responseCode == BillingClient.BillingResponseCode.OK && purchases.isNotEmpty()) {
                                for(purchase in purchases) {
                                    data += GooglePurchaseRecord(purchase, ProductType.SUBS)
                                }
                            }
                            if(cont.isActive) {
                                cont.resume(data)
                            }
                        }
                    }
                )
            }
        }

        // Result order is all in-app records first, then all subscription records.
        inapps.await() + subs.await()
    }

    /**
     * Maps the tracker's own product type onto the billing library's string constants. The when
     * covers both cases, so adding a new type fails to compile here.
     */
    private fun ProductType.toQueryString() = when(this) {
        ProductType.INAPP -> BillingClient.ProductType.INAPP
        ProductType.SUBS -> BillingClient.ProductType.SUBS
    }

    /**
     * Example: receipts A(INAPP, [p1, p2]) and B(INAPP, [p1]) produce one INAPP query for p1 and
     * p2. Output follows receipt order, with one pair per receipt. An id that returns no details
     * is omitted, so a receipt can end up paired with an empty list.
     */
    override suspend fun fetchPurchases(receipts: List<PurchaseItem>): List<Pair<PurchaseItem, List<JsonConvertible>>> = withContext(Dispatchers.IO) {
        if(receipts.isEmpty()) return@withContext emptyList()

        return@withContext coroutineScope {
            val inapps = async {
                val products = receipts
                    .filter { sku -> sku.productType == ProductType.INAPP }
                    .flatMap { sku -> sku.products }
                    .distinct()
                    .map { id ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(ProductType.INAPP.toQueryString())
                            .build()
                    }
                queryProductDetails(products)
            }

            val subs = async {
                val products = receipts
                    .filter { sku -> sku.productType == ProductType.SUBS }
                    .flatMap { sku -> sku.products }
                    .distinct()
                    .map { id ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(ProductType.SUBS.toQueryString())
                            .build()
                    }
                queryProductDetails(products)
            }

            val details: List<ProductDetails> = inapps.await() + subs.await()
            // If the same productId comes back as both INAPP and SUBS, associateBy keeps the later
            // entry, so the subscription details win.
            val mapping = details.associateBy { it.productId }
            receipts.map { receipt ->
                val productDetails = receipt.products.mapNotNull { details -> mapping[details]?.let { item -> ProductDetailsJsonSerializer(item) } }
                receipt  to productDetails
            }
        }
    }

    override fun setListener(listener: PayAutoTracker.Listener) {
        this.listener = listener
    }

    /**
     * Only logs; no reconnect is attempted here.
     */
    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#onBillingServiceDisconnected")
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        MRGSLog.d("MRGSPurchaseTracker[GoogleBilling]#onBillingSetupFinished: $result")

        // A failed setup triggers no check. After that, checks come only from purchase updates or
        // resume events.
        if(result.responseCode == BillingClient.BillingResponseCode.OK) {
            checkPurchases()
        }
    }
}
