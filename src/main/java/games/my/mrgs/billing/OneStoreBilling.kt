/*
 * Implements the ONE store billing backend. It connects a PurchaseClient, caches product details
 * by SKU, and launches purchases. Completed purchases go to the MRGS server for validation, and
 * validated ones are consumed or acknowledged before the delegate hears of them. Work asked for
 * before the service is ready waits in pendingTasks and is posted to the main thread after
 * onSetupFinished. Store results enter through onPurchasesUpdated and flow through
 * processPurchase, completePurchase and sendProductInfoToServer, with server answers coming back
 * through requestSuccess or requestFail. Restores reuse this path, with purchaseQueue counting
 * outstanding results so finishRestoreIfDone can report completion.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.auth.SignInResult
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBilling.MRGSBillingAvailableCallback
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.GaaBillingProduct
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.TransactionRecord
import games.my.mrgs.billing.internal.TransactionStorage
import games.my.mrgs.billing.internal.ValidationResultV2
import games.my.mrgs.billing.internal.queryAllPurchases
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.PurchaseBuilders.PurchaseBuilder
import games.my.mrgs.utils.MRGSJson
import storage.ExecutorUtils.runInBackground
import storage.ExecutorUtils.runOnMainThread as runOnMain
import app.brarotor.IntegrationChecker
import users.FindResult
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * Billing implementation for the ONE store.
 */
internal class OneStoreBilling : MRGSBilling(), BillingConnection, PurchasesUpdatedListener,
    MyGamesStartListener, OnPurchaseValidationListener, PurchaseClientStateListener {

    /**
     * Set only from the setup result. Together with purchaseClient.isReady it decides
     * isBillingReady, which gates restores, availability checks and runWhenAvailable.
     */
    @Volatile
    private var serviceConnected = false
    /**
     * True while a startConnection call is pending, so repeated connectToService calls don't start
     * a second connection. onSetupFinished and onServiceDisconnected clear it.
     */
    @Volatile
    private var serviceConnecting = false
    /**
     * True from a setup response code 11 until handleUpdateResult runs. While set,
     * connectToService does nothing, so no connection starts during the update or install flow.
     */
    @Volatile
    private var updatingService = false
    /**
     * Stops overlapping restores. It is cleared in handleRestoreResult on failure or an empty
     * list, or in finishRestoreIfDone once purchaseQueue drains.
     */
    @Volatile
    private var restoreInProgress = false
    /**
     * When true, every successful products response is followed by restoreTransaction on the main
     * thread.
     */
    private var autoRestore = false
    /**
     * A single thread, so startConnection calls run one at a time and off the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Tasks queued by runWhenAvailable while billing isn't ready. Each setup result drains them.
     */
    private val pendingTasks: Queue<Runnable> = ConcurrentLinkedQueue()
    /**
     * Filled with the purchases of the current restore. Each success or failure notification polls
     * one entry, and the restore is reported finished when the queue becomes empty.
     */
    private val purchaseQueue: Queue<PurchaseData> = ConcurrentLinkedQueue()
    /**
     * Cache filled by product requests. Purchase, validation and error lookups all read it, so a
     * purchase of a SKU never requested is treated as an unknown product.
     */
    private val productsBySku = ConcurrentHashMap<String, GaaBillingProduct>()
    /**
     * Holds the developer payload per SKU from startPurchaseFlow until completion or error
     * reporting reads it back.
     */
    private val payloadStorage = PayloadStorage()
    /**
     * Records acknowledged purchases by order id and user, using the MRGS server time as its
     * clock. completePurchase checks it to skip a second server validation.
     */
    private val transactionStorage = TransactionStorage { this.currentServerTime() }
    /**
     * SKUs sent to the server whose answer hasn't arrived. While a SKU is listed, further
     * purchases of it are not sent. For example, two purchases of the same SKU before an answer
     * result in only one transfer.
     */
    private val sentSkus = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Empty until setDelegate is called. While it is empty, all delegate notifications are
     * dropped.
     */
    private var delegate: FindResult<MRGSBillingDelegate> = FindResult.empty()
    /**
     * Holds the last request given to startPurchaseFlow. Cancel and error handling use it to name
     * the product when the store supplies no purchase data.
     */
    private var currentPurchaseRequest: FindResult<MRGSBankPurchaseRequest> = FindResult.empty()
    /**
     * Store code from getStoreInfoAsync. It stays empty until that query succeeds and is sent
     * inside the signed payload.
     */
    private var marketCode = ""
    /**
     * Built once in init with this object as its purchases listener and used for every store call.
     */
    private val purchaseClient: PurchaseClient
    /**
     * Used only to launch the sign-in flow when setup returns response code 10.
     */
    private val signInClient: GaaSignInClient

    /**
     * Initializes the purchase and sign-in clients for the ONE store.
     */
    init {
        MRGSLog.d("OneStoreBilling init")
        val appContext = MRGService.getAppContext()
        // Registering this object as listener makes every purchase flow result arrive in
        // onPurchasesUpdated.
        purchaseClient = PurchaseClient.newBuilder(appContext)
            .setListener(this)
            .build()
        signInClient = GaaSignInClient.getClient(appContext)
    }

    /**
     * Connects to the ONE Store service asynchronously.
     *
     * This method ensures that the `OneStoreBilling` service connection is
     * established by checking current connection states.
     */
    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=$serviceConnected connecting=$serviceConnecting updatingService=$updatingService")
        // A new attempt starts only when not connected, not already connecting, and not waiting on
        // the update or install flow.
        if (!serviceConnected && !serviceConnecting && !updatingService) {
            // The flag is set before handing off to the executor, so calls arriving in the
            // meantime see the attempt as running.
            serviceConnecting = true
            MRGSLog.d("OneStoreBilling startConnection")
            // The outcome comes back to this object through onSetupFinished or
            // onServiceDisconnected.
            executor.execute { purchaseClient.startConnection(this@OneStoreBilling) }
        }
    }

    /**
     * Queries the store code from ONEstore.
     *
     * The response is handled by [handleStoreCodeResult].
     */
    private fun queryStoreInfo() {
        // The callback only stores or logs the code. Nothing waits on it, so purchases sent
        // earlier carry the empty market code.
        purchaseClient.getStoreInfoAsync { result, storeCode -> handleStoreCodeResult(result, storeCode) }
    }

    /**
     * Returns the current server time.
     */
    private fun currentServerTime(): Long {
        // Converts the MRGS server time to Long for use as the transaction storage clock.
        return MRGService.getInstance().serverTime.toLong()
    }

    /**
     * Notifies the listener that the purchase was cancelled by the user.
     */
    private fun notifyPurchaseCanceled() {
        MRGSLog.function()
        // The result starts with an empty SKU and error code 0. When a request is current, its
        // product id, cached product (or a bare BillingProduct) and payload are filled in.
        val e = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
        val result = BankPurchaseResult("", BillingProduct(""), e, null)
        if (currentPurchaseRequest.isPresent) {
            val productId = currentPurchaseRequest.get().productId
            result.productIdentifier = productId
            val productInfo = getProductInfo(productId)
            val billingProduct = productInfo ?: BillingProduct(productId)
            result.purchaseItem = billingProduct
            val payLoad = currentPurchaseRequest.get().developerPayload
            result.developerPayload = payLoad.orElse("")
        } else {
            MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
        }
        // Reported even without a current request, in that case with an empty product id. This
        // path doesn't advance a running restore.
        notifyCancelledPurchase(result)
    }

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is " + if (autoRestore) "enabled" else "disabled")
        // Only stores the flag; it takes effect on the next successful products response.
        this.autoRestore = autoRestore
    }

    override fun buyItem(sku: String?) {
        // Delegates with an empty developer payload.
        buyItem(sku, "")
    }

    override fun getBillingName(): String {
        return "onestore"
    }

    override fun getLoadedProducts(): MutableList<MRGSBillingProduct> {
        MRGSLog.function()
        // Returns a new list, so callers can't change the cache through it.
        return ArrayList(productsBySku.values)
    }

    override fun isBillingAvailable(context: Context?): Boolean {
        // The context is ignored; readiness depends only on the connection state.
        return isBillingReady()
    }

    override fun onPurchasesUpdated(
        iapResult: IapResult,
        purchaseDataList: List<PurchaseData>?
    ) {
        if (iapResult.isSuccess) {
            BillingMetrics.logPurchasedEvent()
            // A success with a null list does nothing beyond the metric.
            purchaseDataList?.let { processPurchases(it) }
        } else if (iapResult.responseCode == 1) {
            BillingMetrics.logCanceledEvent()
            notifyPurchaseCanceled()
        } else {
            BillingMetrics.logFailedEvent()
            var message = iapResult.message
            if (iapResult.responseCode == 10) {
                // For response code 10, the store message is replaced with the fixed not-logged-in
                // text.
                message = notLoggedInMessage
            }
            // A null list becomes an empty FindResult, which makes handlePurchasesError fall back
            // to the current purchase request.
            handlePurchasesError(FindResult.ofNullable(purchaseDataList), iapResult.responseCode, message)
        }
    }

    override fun onServiceDisconnected() {
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")
        serviceConnecting = false
        // Both flags are cleared so a later connectToService can start over. No reconnect is
        // attempted here.
        serviceConnected = false
    }

    override fun onSetupFinished(iapResult: IapResult) {
        serviceConnecting = false
        // serviceConnected follows the success flag, while the branches below are chosen by the
        // raw response code.
        serviceConnected = iapResult.isSuccess
        val responseCode = iapResult.responseCode
        if (responseCode != 0) {
            // Code 10 starts sign-in on the main thread if an activity exists. A successful
            // sign-in only queries the store code; it doesn't call connectToService again.
            if (responseCode == 10) {
                MRGSLog.d("OneStoreBilling start user sign in.")
                val currentActivity = MRGService.getInstance().currentActivity
                currentActivity?.let {
                    runOnMain {
                        signInClient.launchSignInFlow(it) { result -> handleSignInResult(result) }
                    }
                } ?: MRGSLog.d("Current activity is null can't launch sign in flow!")
            } else if (responseCode == 11) {
                // Setting this blocks connectToService until the delayed update or install flow
                // reports back.
                updatingService = true
                launchUpdateOrInstallDelayed()
            } else {
                MRGSLog.d("OneStoreBilling can not connect to billing service, responseCode: " + iapResult.responseCode + ", message: " + iapResult.message)
            }
        } else {
            MRGSLog.d("OneStoreBilling onBillingSetupFinished")
            // The store code is needed later as marketCode in the validation payload.
            queryStoreInfo()
        }
        // Pending tasks are drained on every setup outcome, not only on success. Each task is
        // posted to the main thread and makes its own store calls.
        processPendingTasks()
    }

    /**
     * Starts connection to the billing service.
     */
    override fun onStart() {
        MRGSLog.function()
        connectToService()
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()
        // Opens subscription management with a null second argument.
        purchaseClient.launchManageSubscription(activity, null)
    }

    override fun redeemPromoCode(code: String?) {
        MRGSLog.function()
        // Promo codes are not supported for this store; the call only logs.
        MRGSLog.d("OneStoreBilling Not supported")
    }

    override fun requestFail(code: Int, response: String?, sku: String?, params: MRGSMap?) {
        // Without a SKU, the current request's product id is used, then an empty string.
        val tempSku = sku ?: (currentPurchaseRequest.orElse(null)?.productId ?: "")
        val found = findProductInfo(tempSku)
        // A known SKU is removed from sentSkus. Otherwise the whole list is cleared so no SKU
        // stays blocked from being sent again.
        if (found.isPresent) {
            sentSkus.remove(found.get().sku)
        } else {
            sentSkus.clear()
        }
        val product = if (found.isPresent) found.get() else null
        val error = MRGSBillingError.MRGSBillingError(
            code,
            response
        )
        // The error carries the server's code and response text and is reported as a failed
        // purchase.
        notifyPurchaseError(error, product)
    }

    override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest?) {
        MRGSLog.function()
        IntegrationChecker.getModule(BillingDiagnostic::class.java).loadProducts()
        // An empty request is answered at once with error code 3 through onReceiveProductsError,
        // without contacting the store.
        if (productsRequest!!.isEmpty) {
            val response = BankProductsResponse.newInstance(
                MRGSBillingError.MRGSBillingError(
                    3,
                    "productsRequest with empty products"
                )
            )
            postProductsResponse(response)
            return
        }
        // The store query is deferred until billing is ready, and the result arrives in
        // ProductsCollectorCallback.
        runWhenAvailable {
            val collector = ProductDetailsCollector(purchaseClient, productsRequest)
            collector.collect(ProductsCollectorCallback(productsRequest, this))
        }
    }

    override fun requestSuccess(validationResult: ValidationResultV2, requestParams: MRGSMap) {
        MRGSLog.d("OneStoreBilling requestSuccess answer: " + validationResult.message)
        val productId = validationResult.productId
        val item = findProductInfo(productId).orElse(null)
        // A validated product missing from the cache clears all sentSkus and fails with code 3.
        if (item == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "Unknown sku: $productId"
            )
            sentSkus.clear()
            notifyPurchaseError(error, BillingProduct(productId))
            return
        }
        // The answered SKU may be sent again from now on.
        sentSkus.remove(productId)
        // After validation, the store is queried for the matching purchase, which is then consumed
        // or acknowledged.
        queryPurchasesForValidated(item, validationResult)
    }

    override fun restoreTransaction() {
        MRGSLog.function()
        IntegrationChecker.getModule(BillingDiagnostic::class.java).restoreTransactions()
        if (!isBillingReady()) {
            MRGSLog.d("OneStoreBilling is not available!")
            return
        }
        // The product cache is required because restored purchases are matched against it.
        if (productsBySku.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (restoreInProgress) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        // Set before the asynchronous query so a second call made in the meantime is rejected.
        restoreInProgress = true
        runWhenAvailable {
            runInBackground {
                // Cleared so the counter only reflects the purchases of this restore.
                purchaseQueue.clear()
                // Queries purchases of type "all" and hands them to handleRestoreResult.
                purchaseClient.queryAllPurchases("all") { result, list -> handleRestoreResult(result, list) }
            }
        }
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        // A null delegate becomes empty, which silences all notifications.
        this.delegate = FindResult.ofNullable(delegate)
    }

    override fun startConnection() {
        connectToService()
    }

    private fun isBillingReady(): Boolean {
        MRGSLog.d("isBillingAvailable: ${serviceConnected && purchaseClient.isReady}")
        // Both the local flag and the client's own readiness must hold.
        return serviceConnected && purchaseClient.isReady
    }

    /**
     * Launches a delayed flow to update or install the ONEstore application.
     *
     * This method delays the execution of the update/install flow by [connectRetryDelayMs]
     * milliseconds. The flow is initiated on the main thread using a [Handler] bound to the main looper.
     */
    private fun launchUpdateOrInstallDelayed() {
        // The activity is captured now, not when the delayed flow runs, and may be null.
        val currentActivity = MRGService.getInstance().currentActivity
        // Posted to the main looper after connectRetryDelayMs (2500 ms).
        Handler(Looper.getMainLooper()).postDelayed({
            MRGSLog.d("OneStoreBilling launch update or install oneStore services.")
            purchaseClient.launchUpdateOrInstallFlow(currentActivity) { result -> handleUpdateResult(result) }
        }, connectRetryDelayMs)
    }

    private fun processPendingTasks() {
        // Snapshot, then clear, so the tasks are handed off as queued at this moment. Each is
        // posted to the main thread rather than run inline.
        val taskListCopy: Queue<Runnable> = LinkedList(pendingTasks)
        pendingTasks.clear()
        while (!taskListCopy.isEmpty()) {
            runOnMain(taskListCopy.poll())
        }
    }

    override fun buyItem(
        sku: String?,
        developerPayload: String?
    ) {
        MRGSLog.function()
        // A null SKU fails at once with code 3 and no product.
        if (sku == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "Sku can not be null"
            )
            notifyPurchaseError(error, null)
            return
        }
        // Wraps the SKU and payload in a request so all buy paths go through startPurchaseFlow.
        buyItem(MRGSBankPurchaseRequest(sku, developerPayload))
    }

    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        request?.let {
            startPurchaseFlow(it)
        } ?: run {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "MRGSBankPurchaseRequest can not be null"
            )
            notifyPurchaseError(error, null)
        }
    }

    override fun getProductInfo(sku: String?): GaaBillingProduct? {
        // Returns null when the SKU is null or not in the cache.
        return findProductInfo(sku).orElse(null)
    }

    override fun isBillingAvailable(
        context: Context,
        callback: MRGSBillingAvailableCallback?
    ) {
        // Answers synchronously with the current readiness. A null callback gets nothing.
        callback?.onAvailable(isBillingReady())
    }

    /**
     * Handles the result of the sign-in attempt.
     *
     * @param result The result containing error details, if any.
     */
    private fun handleSignInResult(result: SignInResult) {
        if (result.isSuccessful) {
            // Only the store code is queried after sign-in; the connection is not retried here.
            queryStoreInfo()
        } else {
            MRGSLog.d("OneStoreBilling user not logged in in ONEstore!")
        }
    }

    /**
     * Consumes a one-time product purchase.
     *
     * This method initiates a consumption request for a given product,
     * ensuring that it is removed from the user's inventory.
     */
    private fun consumePurchase(
        item: GaaBillingProduct,
        product: PurchaseData,
        validationResult: ValidationResultV2
    ) {
        // The consume result arrives in handleConsumeResult together with the validation result
        // passed through here.
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseData(product).build()
        purchaseClient.consumeAsync(consumeParams) { result, data ->
            handleConsumeResult(item, product, validationResult, result, data)
        }
    }

    private fun postProductsResponse(response: MRGSBankProductsResponse) {
        // Used only for failed product requests (an empty request or a collector failure) and
        // delivered through onReceiveProductsError.
        runOnMain {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsError(response)
            }
        }
    }

    private fun notifySuccessfulPurchase(result: BankPurchaseResult) {
        runOnMain {
            if (delegate.isPresent) {
                delegate.get().onReceiveSuccessfulPurchase(result)
            }
            // Each success also counts toward a running restore.
            finishRestoreIfDone()
        }
    }

    private fun postFailedPurchase(result: MRGSBankPurchaseResult) {
        runOnMain {
            if (delegate.isPresent) {
                delegate.get().onReceiveFailedPurchase(result)
            }
            // Each failure also counts toward a running restore, so failed purchases still let it
            // finish.
            finishRestoreIfDone()
        }
    }

    private fun notifyCancelledPurchase(result: MRGSBankPurchaseResult) {
        // Cancels go only to the delegate and don't touch restore counting.
        runOnMain {
            if (delegate.isPresent) {
                delegate.get().onReceiveCancelledPurchase(result)
            }
        }
    }

    /**
     * Handles the result of the update or install operation.
     *
     * @param result The result of the update or install operation.
     */
    private fun handleUpdateResult(result: IapResult) {
        // Cleared first so connectToService below is not blocked by its own guard.
        updatingService = false
        if (result.isSuccess) {
            MRGSLog.d("OneStoreBilling updating success.")
            connectToService()
        } else {
            MRGSLog.d("OneStoreBilling can not update or install oneStore services, responseCode: " + result.responseCode + ", message: " + result.message)
            // On failure the connection is ended and no retry is scheduled.
            purchaseClient.endConnection()
        }
    }

    private fun completePurchase(purchaseData: PurchaseData) {
        MRGSLog.function()
        val productId = purchaseData.productId
        val found = findProductInfo(productId)
        if (found.isPresent) {
            val itemInfo = found.get()
            val productInfo = itemInfo.originalJson
            val payload = payloadStorage.getPayload(productId).orElse("")
            val purchaseInfo = purchaseData.originalJson
            val dataSignature = purchaseData.signature
            logPurchaseDetails(productInfo, purchaseInfo, dataSignature, payload)
            val orderId = purchaseData.orderId
            val userId = MRGSUsers.getInstance().currentUserId
            // An existing record for this order and user means the purchase was already validated
            // and acknowledged. Success is reported from the stored validation without a server
            // round trip.
            val existing = transactionStorage.get(orderId, userId)
            if (existing != null) {
                val validationResult = ValidationResultV2(existing)
                notifySuccessfulPurchase(buildPurchaseResult(itemInfo, purchaseData, validationResult))
                return
            }
            // The server answer comes back through requestSuccess or requestFail.
            sendProductInfoToServer(purchaseData, itemInfo, payload)
        } else {
            val e = MRGSBillingError.MRGSBillingError(
                3,
                "OneStoreBilling purchaseComplete failed, cause. Couldn't find product in cache."
            )
            // Reports code 3 with the cache lookup result for the product.
            notifyPurchaseError(e, getProductInfo(productId))
        }
    }

    /**
     * Handles the result of a query for the store code.
     *
     * @param result The result of the store code query.
     * @param storeCode The store code, if available.
     */
    private fun handleStoreCodeResult(result: IapResult, storeCode: String) {
        if (result.isSuccess) {
            MRGSLog.d("OneStoreBilling store code: $storeCode")
            // Replaces the market code used in later validation payloads.
            marketCode = storeCode
        } else {
            MRGSLog.d("OneStoreBilling can't get store code, responseCode: " + result.responseCode + ", " + result.message)
        }
    }

    /**
     * Finds product information by the given product ID.
     *
     * @param sku The ID of the product to find.
     * @return A FindResult object containing the found product, if any.
     */
    private fun findProductInfo(sku: String?): FindResult<GaaBillingProduct> {
        MRGSLog.function()
        // Both a null SKU and a SKU missing from the cache give an empty result.
        return if (sku != null && productsBySku.containsKey(sku)) {
            val item = productsBySku[sku]
            MRGSLog.d("getProductInfoInternal item is: $item")
            FindResult.ofNullable(item)
        } else {
            MRGSLog.d("getProductInfoInternal item is null")
            FindResult.empty()
        }
    }

    private fun deliverProductsResponse(response: MRGSBankProductsResponse) {
        runOnMain {
            if (delegate.isPresent) {
                // Success path for product requests. The delegate gets the loaded products and
                // invalid SKUs.
                delegate.get().onReceiveProductsResponse(response)
            }
            // With autoRestore on, every successful products response starts a restore, which
            // itself requires a non-empty cache.
            if (autoRestore) {
                restoreTransaction()
            }
        }
    }

    private fun startPurchaseFlow(request: MRGSBankPurchaseRequest) {
        // Set before any check, so even a request rejected below becomes the fallback for later
        // cancel and error reports.
        currentPurchaseRequest = FindResult.of(request)
        val productId = request.productId
        val productInfo = getProductInfo(productId)
        // Only SKUs loaded by requestProductsInfo can be bought; others fail with code 3.
        if (productInfo == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "Invalid SKU: $productId"
            )
            val product = BillingProduct(productId)
            notifyPurchaseError(error, product)
            return
        }
        val userIdOptional = MRGSUsers.getInstance().currentUserIdOptional
        // A logged-in MRGS user is required because its id is passed to the store as the game user
        // id.
        if (!userIdOptional.isPresent) {
            val error = MRGSBillingError.unknownUser()
            notifyPurchaseError(error, productInfo)
            return
        }
        val currentActivity = MRGService.getInstance().currentActivity
        if (currentActivity == null) {
            val error = MRGSBillingError.OneStoreError(
                1,
                "[MRGS] BuyItem: activity is null"
            )
            notifyPurchaseError(error, productInfo)
            return
        }
        val developerPayload = request.developerPayload.orElse(null)
        // The limit is measured in UTF-8 bytes, not characters. For example, 100 two-byte
        // characters give 200 bytes and pass, while 101 give 202 and fail.
        if (developerPayload != null && developerPayload.toByteArray().size > 200) {
            val error = MRGSBillingError.MRGSBillingError(
                1,
                "[MRGS] BuyItem: developerPayload length exceeded (MAX 200)"
            )
            notifyPurchaseError(error, productInfo)
            return
        }
        // Keyed by SKU, so a second purchase of the same SKU overwrites the stored payload.
        payloadStorage.putPayload(productInfo.sku, developerPayload)
        val purchaseFlowParams = PurchaseFlowParams.newBuilder()
            .setProductId(productInfo.sku)
            .setProductType(productInfo.productType)
            .setQuantity(request.quantity)
            .setDeveloperPayload(developerPayload)
            .setGameUserId(userIdOptional.get())
            .build()

        MRGSLog.d("OneStoreBilling launch purchase flow.")
        // The outcome arrives in onPurchasesUpdated.
        purchaseClient.launchPurchaseFlow(currentActivity, purchaseFlowParams)
    }

    private fun finishRestoreIfDone() {
        if (restoreInProgress) {
            // Removes one entry per delivered result. For example, a restore of three purchases
            // finishes when the third success or failure notification empties the queue.
            purchaseQueue.poll()
            if (purchaseQueue.isEmpty()) {
                restoreInProgress = false
                notifyRestoreFinished()
            }
        }
    }

    /**
     * Handles the result of a restore transaction operation.
     *
     * @param result The result of the restore transaction.
     * @param list The list of purchase data, if any.
     */
    private fun handleRestoreResult(result: IapResult, list: List<PurchaseData>) {
        if (result.isFailure) {
            // On failure the flag is cleared, but onTransactionsRestoreCompleted is not called.
            restoreInProgress = false
            MRGSLog.d("OneStoreBilling restoreTransaction error, cause: " + result.message)
            return
        }
        if (list.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty")
            restoreInProgress = false
            // With nothing to restore, completion is reported at once.
            notifyRestoreFinished()
            return
        }
        // Entries stay in the queue until their result notification polls them, so the queue size
        // counts results still expected.
        purchaseQueue.addAll(list)
        for (purchase in purchaseQueue) {
            processPurchase(purchase)
        }
    }

    /**
     * Queries purchases for a validated [GaaBillingProduct].
     *
     * This method retrieves the purchases of the subscription or in-app type,
     * depending on the product's type.
     *
     * @param item The product for which purchases will be queried.
     * @param validationResult The result of the purchase validation.
     */
    private fun queryPurchasesForValidated(item: GaaBillingProduct, validationResult: ValidationResultV2) {
        runInBackground {
            // Product type "subs" is queried as "subscription"; every other type is queried as
            // "inapp".
            val type =  if (item.type == "subs") "subscription" else "inapp"
            purchaseClient.queryPurchasesAsync(type) { result, purchases ->
                handleConsumeQueryResult(item, validationResult, result, purchases)
            }
        }
    }

    /**
     * Handles the consumption query result.
     *
     * This method finds the purchase that corresponds to the specified product
     * and consumes or acknowledges it.
     *
     * @param product The product for which the consumption query was made.
     * @param validationResult The validation result for the purchase.
     * @param result The result of the consumption query.
     * @param data The list of purchases matching the query.
     */
    private fun handleConsumeQueryResult(
        product: GaaBillingProduct,
        validationResult: ValidationResultV2,
        result: IapResult,
        data: List<PurchaseData>
    ) {
        if (result.isFailure) {
            // A failed query reports the store's response code and message as a OneStoreError.
            val responseCode = result.responseCode
            val error = MRGSBillingError.OneStoreError(
                responseCode, "OneStoreBilling#consumePurchase failed, cause: storeCode - "
                        + responseCode + " message - " + result.getMessage()
            )
            notifyPurchaseError(error, product)
            return
        }
        // Consumables are consumed, other products are acknowledged
        val purchaseData = data.find { it.productId == product.sku }
        // Only the first purchase whose product id equals the SKU is used.
        if (purchaseData == null) {
            val error = MRGSBillingError.MRGSBillingError(
                1,
                "OneStoreBilling#consumePurchase failed, cause: couldn't find purchase for: " + product.sku
            )
            notifyPurchaseError(error, product)
        } else {
            // Type "cons" is consumed; every other type is acknowledged.
            if (product.type == "cons") {
                consumePurchase(product, purchaseData, validationResult)
            } else {
                acknowledgePurchase(product, purchaseData, validationResult)
            }
        }
    }

    /**
     * Acknowledges a product purchase.
     *
     * This method acknowledges a subscription or non-consumable product purchase
     * and saves the transaction record.
     */
    private fun acknowledgePurchase(
        item: GaaBillingProduct,
        product: PurchaseData,
        validationResult: ValidationResultV2
    ) {
        // Missing order or user ids become empty strings in the stored record.
        val transactionId = product.orderId ?: ""
        val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
        val payload = validationResult.originalJson
        val transactionRecord = TransactionRecord(transactionId, userId, payload)
        // An already acknowledged purchase is saved and reported without another store call.
        if (product.isAcknowledged) {
            transactionStorage.save(transactionRecord)
            notifySuccessfulPurchase(buildPurchaseResult(item, product, validationResult))
        } else {
            val ap = AcknowledgeParams.newBuilder()
                .setPurchaseData(product).build()
            // The record is saved only after the store confirms the acknowledgement.
            purchaseClient.acknowledgeAsync(ap) { result, data ->
                handleAcknowledgeResult(transactionRecord, item, product, validationResult, result, data)
            }
        }
    }

    /**
     * Handles acknowledgment result.
     *
     * This method processes the acknowledgment result for a purchase and updates
     * the transaction storage accordingly.
     */
    private fun handleAcknowledgeResult(
        transactionRecord: TransactionRecord,
        product: GaaBillingProduct,
        purchaseData: PurchaseData,
        validationResult: ValidationResultV2,
        result: IapResult,
        data: PurchaseData?
    ) {
        if (result.isSuccess) {
            // The saved record lets completePurchase report this order again without validation.
            transactionStorage.save(transactionRecord)
            notifySuccessfulPurchase(buildPurchaseResult(product, purchaseData, validationResult))
        } else {
            // A failed acknowledgement saves no record and is reported with the store's code and
            // message.
            val error = MRGSBillingError.OneStoreError(result.responseCode, result.message)
            notifyPurchaseError(error, product)
        }
    }

    private fun buildPurchaseResult(
        product: MRGSBillingProduct, data: PurchaseData,
        validationResult: ValidationResultV2? = null
    ): BankPurchaseResult {
        val transaction = BankTransaction()
        // Copies order id, raw JSON, signature, quantity and purchase time from the store data.
        transaction.transactionId = data.orderId
        transaction.rawPurchaseResult = data.originalJson
        transaction.signature = data.signature
        transaction.quantity = data.quantity
        transaction.originalPurchaseTime = data.purchaseTime
        if (validationResult != null) {
            // When present, the server validation data is merged into the transaction.
            BillingUtils.mergeTransactionData(transaction, validationResult)
        }
        return BankPurchaseResult(
            product, transaction, data.developerPayload
        )
    }

    private fun notifyPurchaseError(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        // Every failure is logged to the pay log and its text sent to the server before the
        // delegate is told.
        MRGSPayLog.log("requestFail", "Answer from server " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)
        val sku = product?.getSku() ?: ""
        val transaction = PurchaseTransactionFactory.create(product)
        // The payload stored for the SKU is attached, or an empty string when none was stored or
        // the product is null.
        val payload = payloadStorage.getPayload(product?.getSku())
        postFailedPurchase(BankPurchaseResult(
            sku,
            product,
            transaction,
            error,
            payload.orElse("")
        ))
    }

    /**
     * Adds a product to the local cache of items.
     *
     * @param item The item to be added.
     */
    private fun addProductInfo(item: GaaBillingProduct) {
        MRGSLog.function()
        val sku: String = item.getSku()
        MRGSLog.d("add item sku: $sku; item: $item")
        // A later response for the same SKU replaces the cached entry.
        productsBySku[sku] = item
        MRGSLog.d("size: " + productsBySku.size)
    }

    /**
     * Runs a task when the billing client is available.
     *
     * @param run The task to run.
     */
    private fun runWhenAvailable(run: Runnable) {
        // When ready, the task is posted to the main thread. Otherwise it waits in pendingTasks
        // while a connection attempt starts.
        if (isBillingReady()) {
            runOnMain(run)
        } else {
            pendingTasks.add(run)
            connectToService()
        }
    }

    /**
     * Processes a list of purchases.
     *
     * @param purchases The list of purchases to process.
     */
    private fun processPurchases(purchases: List<PurchaseData>) {
        MRGSLog.function()
        // The list is copied before the background loop so it is processed as received.
        val purchasesCopy: MutableList<PurchaseData> = LinkedList(purchases)
        runInBackground {
            for (purchase in purchasesCopy) {
                processPurchase(purchase)
            }
        }
    }

    /**
     * Processes a single purchase.
     *
     * @param purchase The purchase to process.
     */
    private fun processPurchase(purchase: PurchaseData) {
        MRGSLog.function()
        // Purchase state 0 is treated as completed. Any other state is reported as an error with
        // code 0 and the state in the message.
        if (purchase.getPurchaseState() == 0) {
            completePurchase(purchase)
        } else {
            val error = MRGSBillingError.OneStoreError(
                0,
                "proceedPurchase state: " + purchase.getPurchaseState()
            )
            val productInfo = getProductInfo(purchase.getProductId())
            val product = productInfo ?: BillingProduct(purchase.getProductId())
            notifyPurchaseError(error, product)
        }
    }

    private fun logPurchaseDetails(
        productInfo: String,
        purchaseInfo: String,
        dataSignature: String,
        payload: String
    ) {
        MRGSLog.d("purchaseInfo = $purchaseInfo")
        MRGSLog.d("dataSignature = $dataSignature")
        MRGSLog.d("productInfo = $productInfo")
        MRGSLog.d("payload = $payload")
    }

    /**
     * Sends product information and transaction data to the MRGS server.
     *
     * This method constructs a JSON payload containing the purchase's signature, original JSON data,
     * and the market code. It then builds a transfer object with additional metadata such as
     * the transaction ID, product ID, quantity, price, currency, type and user ID.
     * The product SKU is marked as sent to prevent duplicate transmissions.
     *
     * @param data The purchase data obtained from ONE store.
     * @param item The item information containing product details such as SKU,
     * title, and price.
     * @param payload The developer payload.
     */
    private fun sendProductInfoToServer(
        data: PurchaseData, item: GaaBillingProduct, payload: String
    ) {
        // A SKU already awaiting a server answer is skipped silently.
        if (!sentSkus.contains(data.getProductId())) {
            // The signed payload is a JSON object holding the store signature, the original
            // purchase JSON and marketCode.
            val signedPayload = MRGSJson.stringWithMap(
                MRGSMap()
                    .addObject("signature", data.signature)
                    .addObject("data", data.getOriginalJson())
                    .addObject("marketCode", marketCode)
            )
            val builder = PurchaseBuilder(false)
            val priceAmountMicros = item.getPriceMicros().toLong()
            // Without a positive price in micros and a currency the price is sent as text.
            if (priceAmountMicros > 0 && item.currency.isNotEmpty()) {
                builder.withPrice(priceAmountMicros * 0.000001, item.currency)
            } else {
                builder.withPriceText(item.price)
            }
            builder
                .withTitle(item.title)
                .withProductId(item.sku)
                .withPayload(signedPayload)
                .withDeveloperPayload(payload)
                .withTransactionId(data.orderId)
                .withQuantity(data.quantity)
                .withStore("onestore")
                .withPriceMicros(item.priceMicros)
                .withCurrency(item.currency)
            // For consumables, the user comes from the stored payload, then the current user, then
            // an empty string.
            if (item.type == "cons") {
                builder.withUserId(
                    payloadStorage.retrieveUserFromPayload(item.sku)
                        .orElse(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                )
            } else {
                builder.withUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
            }
            builder.withType(item.type)
            MRGSLog.d("billing params2Send = " + builder.build())
            // The SKU is marked before sending, so a purchase arriving during the transfer is not
            // sent twice.
            sentSkus.add(item.sku)
            MRGSTransferManager.send(builder.build())
            MRGSLog.d("Product info was send")
        }
    }

    /**
     * Handles errors that occur during the purchase process.
     *
     * @param optionalPurchases The purchases the error relates to, if any.
     * @param responseCode The response code received from the ONE store.
     * @param errorDescription The description of the error.
     */
    private fun handlePurchasesError(
        optionalPurchases: FindResult<List<PurchaseData>>?,
        responseCode: Int, errorDescription: String
    ) {
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $errorDescription")
        // Each purchase in the list gets its own error notification.
        if (optionalPurchases != null && optionalPurchases.isPresent) {
            for (data in optionalPurchases.get()) {
                val e = MRGSBillingError.OneStoreError(
                    responseCode,
                    errorDescription
                )
                val found = findProductInfo(data.getProductId())
                val product = if (found.isPresent) found.get() else BillingProduct(data.getProductId())
                notifyPurchaseError(e, product)
            }
            return
        }

        // No purchases given, fall back to the current purchase request
        val productId = if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().productId else ""
        // With no current request, an empty product id is looked up and a bare BillingProduct is
        // reported.
        val found = findProductInfo(productId)
        val product = if (found.isPresent) found.get() else BillingProduct(productId)
        val e = MRGSBillingError.OneStoreError(
            responseCode,
            errorDescription
        )
        notifyPurchaseError(e, product)
    }

    private fun notifyRestoreFinished() {
        runOnMain {
            // Called once per restore, when the queue drains or the restore list is empty.
            if (delegate.isPresent) {
                delegate.get().onTransactionsRestoreCompleted()
            }
        }
    }

    /**
     * Handles the consumption result.
     *
     * This method processes the consumption result of a purchase and updates
     * delegates or notifies errors based on the result.
     */
    private fun handleConsumeResult(
        product: GaaBillingProduct,
        purchaseData: PurchaseData,
        validationResult: ValidationResultV2,
        result: IapResult,
        data: PurchaseData?
    ) {
        // Consumables save no transaction record, so a repeated completion of the same order goes
        // back to the server.
        if (result.isSuccess) {
            notifySuccessfulPurchase(buildPurchaseResult(product, purchaseData, validationResult))
        } else {
            val error = MRGSBillingError.OneStoreError(result.responseCode, result.message)
            notifyPurchaseError(error, product)
        }
    }

    /**
     * Bridges collector results back into the billing object's delegate notifications.
     */
    private class ProductsCollectorCallback(
        private val request: MRGSBankProductsRequest,
        private val billing: OneStoreBilling
    ) : Collector.ResultCallback<List<GaaBillingProduct>> {
        override fun onFailed(error: MRGSError) {
            val response = BankProductsResponse.newInstance(error)
            billing.postProductsResponse(response)
        }

        override fun onSuccess(resultProductList: List<GaaBillingProduct>) {
            // Invalid SKUs are those requested but not returned. For example, a request for A, B
            // and C that returns A and C reports B as invalid.
            val invalidSkus: MutableList<String> = LinkedList()
            val products = HashSet<String>()
            for (item in resultProductList) {
                // Returned products are cached before the response is delivered, so purchases can
                // find them.
                billing.addProductInfo(item)
                products.add(item.sku)
            }
            for (requested in request.getItems()) {
                if (!products.contains(requested.sku)) {
                    invalidSkus.add(requested.sku)
                }
            }
            val response = BankProductsResponse.newInstance(resultProductList, invalidSkus)
            billing.deliverProductsResponse(response)
        }
    }

    private class ProductDetailsCollector
        (
        val billingClient: PurchaseClient,
        request: MRGSBankProductsRequest
    ) : Collector<List<GaaBillingProduct>> {
        private val typeBySku: Map<String, String>
        private val products: MutableList<GaaBillingProduct>

        init {
            // A new collector is built for each request, so the list starts empty.
            this.products = ArrayList(request.getItems().size)
            // For duplicate SKUs in a request, the last listed type wins.
            this.typeBySku = request.getItems().associate { it.sku to it.type }
        }

        override fun collect(callback: Collector.ResultCallback<List<GaaBillingProduct>>) {
            // All requested SKUs are queried in one call with product type "all".
            val productDetailsParams = ProductDetailsParams.newBuilder()
                .setProductIdList(typeBySku.keys.toList())
                .setProductType("all")
                .build()

            billingClient.queryProductDetailsAsync(productDetailsParams) { result, productDetails ->
                handleProductDetails(callback, result, productDetails)
            }
        }

        /**
         * Handles the product details response.
         *
         * This method processes the product details response and populates the products list.
         */
        private fun handleProductDetails(
            callback: Collector.ResultCallback<List<GaaBillingProduct>>,
            result: IapResult,
            productDetails: List<ProductDetail>?
        ) {
            if (result.isSuccess) {
                for (details in productDetails!!) {
                    val productId = details.productId
                    // The product type comes from the request map, looked up by the returned
                    // product id, not from the store.
                    val type = typeBySku[productId]!!
                    val item = GaaBillingProduct(details, type)
                    products.add(item)
                }
                // Passes the same list that was filled above.
                callback.onSuccess(products)
            } else {
                MRGSLog.d(
                    "Can't get product details from store: " + result.responseCode
                            + " - " + result.getMessage()
                )
                // Code 10 keeps its code with a login message. Any other failure becomes code 1
                // with the store's message.
                val error = if (result.responseCode == 10) MRGSBillingError.OneStoreError(
                    result.responseCode,
                    "User is not logged in to the ONEstore. Please login to store!"
                )
                else MRGSBillingError.OneStoreError(1, result.getMessage())
                callback.onFailed(error)
            }
        }
    }

    companion object {

        /**
         * Tag for logs in the console.
         */
        private const val logTag = "OneStoreBilling"
        /**
         * Delay before launching the update or install flow (in ms).
         */
        private const val connectRetryDelayMs = 2500L
        /**
         * Message when purchase can't be made due to user isn't logged in to account.
         */
        private const val notLoggedInMessage = "User is not logged in to the ONEstore. Please login to store!"

        /**
         * Creates a new instance of OneStoreBilling.
         *
         * @return The new instance of OneStoreBilling.
         */
        @JvmField
        val factory = Factory()
    }

    /**
     * Each create call builds a fresh instance with its own clients, executor and caches.
     */
    class Factory {
        fun create(): OneStoreBilling {
            return OneStoreBilling()
        }
    }
}
