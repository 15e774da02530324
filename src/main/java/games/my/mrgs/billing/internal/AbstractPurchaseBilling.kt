/*
 * Shared base for store-specific purchase billing: it checks buy and product requests, caches
 * loaded products by sku, routes completed store transactions through server receipt validation,
 * and posts every outcome to the delegate through ExecutorUtils.post. Subclasses implement
 * loading, purchase start, restore and final completion, then report back through
 * onProductsLoaded, onPurchaseCompleted, onRestoreTransactions and the other on* methods. A
 * restore is tracked by the restoreRunning flag plus the restoredIds list; success, failure and
 * pending dispatches remove their transaction id, and the restore-completed callback fires once
 * that list is empty. Products must be requested before buyItem or restoreTransaction can act on
 * them.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import app.device.DeviceUtils
import app.brarotor.IntegrationChecker
import server.AppInfo
import storage.ExecutorUtils
import common.SkuItem
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BankProductsResponse
import games.my.mrgs.billing.BankPurchaseResult
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.UploadQueue
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.Request

import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/**
 * Product is the store's product type and Purchase its transaction type; billingName is only
 * reported by getBillingName and used in the log lines of the unsupported-feature methods.
 */
internal abstract class AbstractPurchaseBilling<Product : MRGSBillingProduct, Purchase : Transaction>(
    private val billingName: String,
) : MRGSBilling() {

    /**
     * Every dispatch uses a safe call, so with no delegate set the events are dropped without
     * error.
     */
    private var delegate: MRGSBillingDelegate? = null
    /**
     * When true, each successful products response triggers restoreTransaction right after the
     * delegate has been notified.
     */
    private var autoRestore = false
    /**
     * Set by restoreTransaction and cleared only in completeRestore, so a second restore request
     * is ignored until the first one finishes.
     */
    private val restoreRunning = AtomicBoolean(false)

    /**
     * Keyed by sku; onProductsLoaded adds or replaces entries and nothing here removes them, so
     * repeated loads accumulate.
     */
    private val products = ConcurrentHashMap<String, Product>()
    /**
     * Ids of transactions whose validation request is in flight; a second onPurchaseCompleted for
     * the same id is dropped until the request succeeds or fails.
     */
    private val validatingIds = Collections.synchronizedList(ArrayList<String>())

    /**
     * Ids from the current restore that still await a success, failure or pending dispatch.
     */
    private val restoredIds = Collections.synchronizedList(ArrayList<String>())

    /**
     * Receives getServerTime as its time source and holds validated receipts keyed by transaction
     * id and user id.
     */
    private val transactionStorage = TransactionStorage(::getServerTime)
    /**
     * Developer payloads by sku: removed after a success or a failure with code 5, and read, but
     * kept, on cancel.
     */
    private val payloadStorage = DeveloperPayloadStore()

    abstract fun loadProducts(ids: Set<SkuItem>)
    abstract fun startPurchase(activity: Activity, context: PurchaseContext<Product>)
    abstract fun startRestore()
    /**
     * Called through ExecutorUtils.post, and only after the server reports a successful
     * validation.
     */
    abstract fun completePurchase(product: Product, transaction: Purchase, result: ValidationResultV2)
    @Throws(Exception::class)
    abstract fun createValidationRequest(product: Product, transaction: Purchase): Request

    protected fun isProductsNotEmpty(): Boolean = !products.isEmpty()
    /**
     * Null or empty ids return null before the map lookup, since ConcurrentHashMap rejects null
     * keys.
     */
    fun getProduct(productId: String?) = if (productId.isNullOrEmpty()) null else products[productId]
    protected fun getPayloadStorage() = payloadStorage
    final override fun getBillingName(): String = billingName

    final override fun autoRestoreTransactions(auto: Boolean) {
        MRGSLog.d("MRGSBilling#autoRestoreTransactions: $auto")
        autoRestore = auto
    }

    final override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.d("MRGSBilling#setDelegate: $delegate")
        this.delegate = delegate
    }

    final override fun buyItem(productId: String?) {
        MRGSLog.d("MRGSBilling#buyItem: $productId")
        buyItem(productId, null)
    }

    /**
     * An empty id fails with code 3 against a placeholder product named "unknown"; any other id is
     * wrapped into a request for the overload below.
     */
    final override fun buyItem(productId: String?, payload: String?) {
        MRGSLog.d("MRGSBilling#buyItem: productId - $productId, payload: $payload")
        if (productId.isNullOrEmpty()) {
            val e = MRGSBillingError.MRGSBillingError(3, "Sku/ProductId can not be null or empty.")
            onPurchaseFailed(e, BillingProduct("unknown"))
        } else {
            buyItem(MRGSBankPurchaseRequest(productId, payload))
        }
    }

    /**
     * Checks run in a fixed order: null request, empty id, product not cached, no current
     * activity, no user, payload too long. Each failure goes to onPurchaseFailed and returns
     * before the store is contacted.
     */
    final override fun buyItem(request: MRGSBankPurchaseRequest?) {
        MRGSLog.d("MRGSBilling#buyItem: $request")
        if (request == null) {
            val e = MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null.")
            onPurchaseFailed(e, BillingProduct("unknown"))
            return
        }
        if (request.productId.isNullOrEmpty()) {
            val message = "MRGSBankPurchaseRequest#productId can not be null or empty."
            val e = MRGSBillingError.MRGSBillingError(3, message)
            onPurchaseFailed(e, BillingProduct("unknown"))
            return
        }
        val product = getProduct(request.productId)
        if (product == null) {
            val message = "Couldn't find ${request.productId} in cache. Make sure you requested it by MRGSBilling#requestProductsInfo before to buy it."
            val e = MRGSBillingError.MRGSBillingError(1, message)
            onPurchaseFailed(e, BillingProduct(request.productId))
            return
        }
        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            val e = MRGSBillingError.MRGSBillingError(1, "Couldn't start purchasing, cause: activity is null.")
            onPurchaseFailed(e, product)
            return
        }
        val userId = MRGSUsers.getInstance().currentUserId
        if (userId.isNullOrEmpty()) {
            val e = MRGSBillingError.unknownUser()
            onPurchaseFailed(e, product)
            return
        }
        val payload = request.developerPayload.orElse(null)
        // The limit counts UTF-8 bytes, not characters: 100 Cyrillic letters are 200 bytes and
        // pass, but 128 of them are 256 bytes and fail.
        if (payload != null && payload.toByteArray().size > 255) {
            val e = MRGSBillingError.MRGSBillingError(
                1,
                "Couldn't start purchasing, cause: developerPayload length exceeded (MAX 255)"
            )
            onPurchaseFailed(e, product)
            return
        }
        IntegrationChecker.getModule(BillingDiagnostic::class.java).buyProduct()
        // Bundles the checked user id, the cached product and the original request for the
        // subclass.
        val purchaseContext = PurchaseContext(userId, product, request)
        startPurchase(activity, purchaseContext)
    }

    /**
     * A null or empty request fails through onProductsFailed with code 3; otherwise the items go
     * to the subclass loader.
     */
    final override fun requestProductsInfo(request: MRGSBankProductsRequest?) {
        MRGSLog.d("MRGSBilling#requestProductsInfo: $request")
        if (request == null || request.isEmpty()) {
            val e = MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")
            onProductsFailed(e)
        } else {
            IntegrationChecker.getModule(BillingDiagnostic::class.java).loadProducts()
            loadProducts(request.items)
        }
    }

    /**
     * Non-final default that only logs; subclasses may override it.
     */
    override fun redeemPromoCode(code: String?) {
        MRGSLog.d("$billingName doesn't support redeemPromoCode feature.")
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.d("$billingName doesn't support openSubscriptionManager feature.")
    }

    /**
     * Restored transactions are matched against the product cache, so nothing is restored while it
     * is empty. That early return leaves restoreRunning unchanged, and getAndSet lets only one
     * caller through.
     */
    final override fun restoreTransaction() {
        MRGSLog.d("MRGSBilling#restoreTransaction")
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (restoreRunning.getAndSet(true)) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        IntegrationChecker.getModule(BillingDiagnostic::class.java).restoreTransactions()
        // Cleared before startRestore so ids left from an earlier restore cannot hold back this
        // restore's completion.
        restoredIds.clear()
        BillingMetrics.logRestoredEvent()
        startRestore()
    }

    final override fun getProductInfo(productId: String?): MRGSBillingProduct? {
        MRGSLog.d("MRGSBilling#getProductInfo: $productId")
        if (productId.isNullOrEmpty()) return null
        return products[productId]
    }

    final override fun getLoadedProducts(): MutableList<MRGSBillingProduct> {
        MRGSLog.d("MRGSBilling#getLoadedProducts")
        // Returns a copy, so changes to the list do not affect the cache.
        return ArrayList<MRGSBillingProduct>(products.values)
    }

    /**
     * Merges results into the cache before posting the response, so the delegate and any
     * auto-restore already see the new products.
     */
    fun onProductsLoaded(
        result: List<Product>,
        invalidIds: List<String>
    ) {
        MRGSLog.d("MRGSBilling#requestProductsInfo success: loaded products: ${result.size}, invalid products: ${invalidIds.size}")
        for (product in result) {
            MRGSLog.d(product.toString())
            products[product.sku] = product
        }
        MRGSLog.d("total loaded products: ${products.size}")
        val response = BankProductsResponse.newInstance(result, invalidIds)
        ExecutorUtils.post { dispatchProductsResponse(response) }
    }

    fun onProductsFailed(
        e: MRGSError
    ) {
        MRGSLog.d("MRGSBilling#requestProductsInfo failed: $e")
        BillingMetrics.logProductsLoadingFailedEvent()
        ExecutorUtils.post { dispatchProductsError(e) }
    }

    /**
     * Only fresh validations of non-consumables are stored. A new non-consumable result is saved;
     * a result rebuilt from storage (isCache) is not saved again; type "cons" is never saved.
     */
    fun onPurchaseSuccess(
        product: MRGSBillingProduct,
        transaction: Purchase,
        result: ValidationResultV2
    ) {
        MRGSLog.d("MRGSBilling#purchaseSuccess: product: $product, transaction: $transaction, validationResult: $result")
        // Validated non-consumable purchases are cached so later restores skip the server call
        if (!(result.isCache || product.type == "cons")) {
            val record = TransactionRecord(
                transactionId = transaction.transactionId,
                userId = MRGSUsers.getInstance().currentUserId.orEmpty(),
                receipt = result.originalJson
            )
            transactionStorage.save(record)
        }
        payloadStorage.remove(product.sku)
        val mrgsProduct = BillingUtils.toPurchaseResult(product, transaction, result)
        ExecutorUtils.post { dispatchSuccessfulPurchase(mrgsProduct, transaction) }
    }

    fun onPurchaseCanceled(
        product: MRGSBillingProduct,
        transaction: Purchase? = null
    ) {
        MRGSLog.d("MRGSBilling#purchaseCanceled: product: $product, transaction: $transaction")
        val e = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
        // The stored payload is read with an empty default and kept; no transaction reaches
        // completeRestore, so a cancel leaves restore tracking unchanged.
        val result = BankPurchaseResult(product, e, payloadStorage.getPayload(product.sku, ""))
        ExecutorUtils.post { dispatchCancelledPurchase(result) }
    }

    fun onPurchasePending(
        product: MRGSBillingProduct,
        transaction: Purchase? = null
    ) {
        MRGSLog.d("MRGSBilling#purchasePending: product: $product, transaction: $transaction")
        // A pending result carries no validation result.
        val mrgsProduct = BillingUtils.toPurchaseResult(product, transaction, null)
        ExecutorUtils.post { dispatchPendingPurchase(mrgsProduct, transaction) }
    }

    fun onPurchaseFailed(
        e: MRGSError,
        product: MRGSBillingProduct,
        transaction: Purchase? = null,
        validationResult: ValidationResultV2? = null
    ) {
        MRGSLog.d("MRGSBilling#purchaseFailed: product: $product, transaction: $transaction, error: $e")
        // The error text is both logged and sent to the server before the delegate is notified.
        MRGSPayLog.log("PurchaseFailed", "message: ${e.errorText}", product)
        MRGSPayLog.instance().sendToServer(e.errorText)
        // Only error code 5 discards the stored developer payload for this sku.
        if (e.errorCode == 5) {
            payloadStorage.remove(product.sku)
        }
        val result = BillingUtils.toPurchaseResult(product, transaction, validationResult, e)
        ExecutorUtils.post { dispatchFailedPurchase(result, transaction) }
    }

    /**
     * Looks for a stored receipt under the transaction id and the current user. A hit reports
     * success with isCache set and skips the server. Otherwise a duplicate in-flight id is
     * dropped, and a new id is validated through UploadQueue.
     */
    fun onPurchaseCompleted(product: Product, transaction: Purchase) {
        MRGSLog.d("MRGSBilling#purchaseCompleted: product: $product, transaction: $transaction")
        val transactionId = transaction.transactionId
        val userId = MRGSUsers.getInstance().currentUserId.orEmpty()
        val record: TransactionRecord? = transactionStorage.get(transactionId, userId)
        if (record != null) {
            val result = ValidationResultV2(record.receipt, isCache = true)
            onPurchaseSuccess(product, transaction, result)
            return
        }
        if (validatingIds.contains(transactionId)) {
            val message = "skip validation, cause: validation is already running for $transactionId"
            MRGSLog.d("MRGSBilling#purchaseCompleted: $message")
            return
        }
        // Added before the request is built and removed in both callbacks, so the same transaction
        // can be validated again after any outcome.
        validatingIds += transactionId
        BillingMetrics.logStartValidationEvent()
        val request = createValidationRequest(product, transaction)
        UploadQueue.uploadAsync(request, object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                validatingIds -= transactionId
                BillingMetrics.logUnreachableServerEvent()
                val e = MRGSBillingError.unreachableServer(exception.message)
                onPurchaseFailed(e, product, transaction)
            }

            override fun onResponse(call: Call, result: HttpResponse) {
                validatingIds -= transactionId
                // Fails only when the response is unsuccessful and its body is empty. An HTTP 500
                // with no body reports unreachable server, while a 400 with a JSON body is still
                // parsed and may end as a validation failure.
                if (!result.isSuccessful && result.body.isNullOrEmpty()) {
                    BillingMetrics.logServerErrorEvent()
                    val e = MRGSBillingError.unreachableServer(result.message)
                    onPurchaseFailed(e, product, transaction)
                } else {
                    try {
                        // A successful response with a null body throws here and lands in the
                        // catch below as a parse error with code 1.
                        val json = JSONObject(result.body!!)
                        val validationResult = ValidationResultV2(json)
                        if (validationResult.isSuccessful) {
                            BillingMetrics.logSuccessfulValidationEvent()
                            // completePurchase runs on the executor; the subclass is then expected
                            // to report the outcome.
                            ExecutorUtils.post {
                                completePurchase(product, transaction, validationResult)
                            }
                        } else {
                            BillingMetrics.logFailedValidationEvent()
                            val e = MRGSBillingError.validationFailed(validationResult.message)
                            onPurchaseFailed(e, product, transaction)
                        }
                    } catch (e: Exception) {
                        BillingMetrics.logFailedValidationEvent()
                        val message = "Couldn't parse server response: ${e.message}"
                        val hz = MRGSBillingError.MRGSBillingError(1, message)
                        onPurchaseFailed(hz, product, transaction)
                    }
                }
            }
        })
    }

    /**
     * An empty list ends a running restore at once: restoredIds was cleared when the restore
     * started, so completeRestore(null) finds it empty.
     */
    fun onRestoreTransactions(transactions: List<Purchase>) {
        if (transactions.isEmpty()) {
            MRGSLog.d("MRGSBilling#restoreTransaction: transactions list is empty.")
            completeRestore(null)
            return
        }
        // All ids are added before any transaction is handled, so the first dispatched outcome
        // cannot empty the list while others remain.
        restoredIds += transactions.map {
            it.transactionId
        }
        for (transaction in transactions) {
            val productId = transaction.productId
            val product = getProduct(productId)
            // Unknown products fail against a placeholder carrying the id; that failure dispatch
            // still removes the id from restore tracking.
            if (product == null) {
                val e = MRGSBillingError.unknownProduct(productId)
                onPurchaseFailed(e, BillingProduct(productId), transaction)
                continue
            }
            when (transaction.status) {
                Transaction.TransactionStatus.PURCHASED -> {
                    // Goes through the same stored-receipt check and server validation as a live
                    // purchase.
                    onPurchaseCompleted(product, transaction)
                }

                Transaction.TransactionStatus.PENDING -> {
                    onPurchasePending(product, transaction)
                }

                Transaction.TransactionStatus.FAILED -> {
                    // rawStatus is the store's own status value, kept in the error text.
                    val message = "Transaction failed with status: ${transaction.rawStatus}"
                    val e = MRGSBillingError.MRGSBillingError(0, message)
                    onPurchaseFailed(e, product, transaction)
                }
            }
        }
    }

    private fun getServerTime(): Long {
        // The service's server time is converted to Long for the transaction storage.
        return MRGService.getInstance().getServerTime().toLong()
    }

    private fun dispatchProductsResponse(response: BankProductsResponse) {
        delegate?.onReceiveProductsResponse(response)
        // Auto-restore runs after the delegate has the response, so the cache is already filled.
        if (autoRestore) {
            restoreTransaction()
        }
    }

    private fun dispatchProductsError(e: MRGSError) {
        val response = BankProductsResponse.newInstance(e)
        delegate?.onReceiveProductsError(response)
    }

    private fun dispatchSuccessfulPurchase(
        product: MRGSBankPurchaseResult,
        transaction: Purchase? = null
    ) {
        delegate?.onReceiveSuccessfulPurchase(product)
        // With a transaction from a restore, this removes its id; outside a restore restoreRunning
        // is false and nothing more happens.
        completeRestore(transaction)
    }

    private fun dispatchFailedPurchase(
        result: MRGSBankPurchaseResult,
        transaction: Purchase? = null
    ) {
        delegate?.onReceiveFailedPurchase(result)
        completeRestore(transaction)
    }

    private fun dispatchCancelledPurchase(result: BankPurchaseResult) {
        delegate?.onReceiveCancelledPurchase(result)
    }

    private fun dispatchPendingPurchase(
        product: MRGSBankPurchaseResult,
        transaction: Purchase? = null
    ) {
        delegate?.onReceivePendingPurchase(product)
        completeRestore(transaction)
    }

    private fun dispatchRestoreCompleted() {
        delegate?.onTransactionsRestoreCompleted()
    }

    // Finishes a running restore once every restored transaction has been handled
    private fun completeRestore(transaction: Transaction? = null) {
        // A null transaction only re-checks completion. Example: a restore of two ids leaves one
        // after the first dispatch; the second empties the list, clears the flag and posts the
        // completed callback.
        if (transaction != null) {
            restoredIds -= transaction.transactionId
        }
        if (restoreRunning.get() && restoredIds.isEmpty()) {
            restoreRunning.set(false)
            ExecutorUtils.post { dispatchRestoreCompleted() }
        }
    }

    /**
     * The open UDID arrives in a callback, and the payload is sent from there.
     */
    fun savePayload(payload: BillingRequest) {
        DeviceUtils.getOpenUdid { openUdid ->
            sendPayload(
                payload,
                openUdid
            )
        }
    }

    /**
     * Sends one product id in productIds, the device and user ids, the payload, type 0, and
     * externalId only when uuid is set. The request is enqueued with no response handling; any
     * exception, including the cast to MRGServiceImpl, is logged and swallowed.
     */
    private fun sendPayload(payload: BillingRequest, openUdid: String) {
        try {
            val uuid = AppInfo.getInstance().appId
            val serviceImpl = MRGService.getInstance() as MRGServiceImpl
            val url = serviceImpl.hostConfig.getDeveloperPayloadSaveUrl(uuid)
            val body = JSONObject().apply {
                val products = JSONArray()
                products.put(payload.product)

                put("productIds", products)
                put("deviceId", openUdid)
                put("userId", payload.userId)
                put("developerPayload", payload.payload)
                put("type", 0)
                payload.uuid?.let { put("externalId", it.toString()) }
            }
            val request = Request.Builder()
                .url(url)
                .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, body.toString()))
                .followRedirects(true)
                .build()
            UploadQueue.enqueue(request)
        } catch (ignored: Exception) {
            MRGSLog.error("MRGSBilling#preSavePayload failed: ${ignored.message}", ignored)
        }
    }
}
