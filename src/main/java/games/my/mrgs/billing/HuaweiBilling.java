/*
 * Implements the billing interface on top of the Huawei IAP client. Each operation goes through
 * runWhenReady, which runs it at once when connected; otherwise it queues the operation in
 * pendingTasks, starts the isEnvReady check and drains the queue when that check ends. Product
 * info is loaded in batches by price type. A purchase intent opens a proxy activity, and the
 * outcome comes back through onPurchaseResult and dispatchPurchaseState. A completed purchase is
 * answered from TransactionStorage or sent to the server; requestSuccess or requestFail then ends
 * it, consuming or looking up the owned purchase before success is reported. Delegate
 * notifications are posted through ExecutorUtils, and restore feeds each owned purchase back into
 * dispatchPurchaseState.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.TransactionRecord;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.billing.internal.HuaweiProduct;
import games.my.mrgs.billing.internal.ProductTypes;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.billing.internal.PurchaseResultListener;
import games.my.mrgs.internal.PurchaseBuilders;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;

import app.brarotor.IntegrationChecker;

import users.FindResult;

import storage.ExecutorUtils;
import storage.ListFinder;
import storage.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the billing front end and also receives purchase outcomes (onPurchaseResult) and server
 * validation answers (requestSuccess, requestFail), so every stage of a purchase lands back in
 * this one object and its shared fields.
 */
public final class HuaweiBilling extends MRGSBilling
        implements BillingConnection, PurchaseResultListener, MyGamesStartListener, OnPurchaseValidationListener {

    /**
     * Prefix for debug log lines here and in ProductLoader.
     */
    private static final String LOG_TAG = "g";

    // Maximum number of product ids sent in one product info request.
    private static final int MAX_BATCH_SIZE = 350;

    /**
     * Set only in onEnvReady, from a return code of 0, and reset in onSetupFailed; runWhenReady
     * reads it to choose between running now and queueing.
     */
    private boolean connected;
    /**
     * Stops connectToService from starting a second isEnvReady call while one is in flight;
     * cleared on both outcomes of that call.
     */
    private boolean connecting;
    /**
     * When set, every products response passed to the delegate also starts restoreTransaction.
     */
    private boolean autoRestore;

    /**
     * Empty until setDelegate; each notify method checks presence, so events raised with no
     * delegate are dropped.
     */
    private FindResult<MRGSBillingDelegate> delegate = FindResult.empty();

    /**
     * Loaded products keyed by sku, filled by addProduct; findProduct looks purchases up here, so
     * a sku must be loaded before it can be bought or restored.
     */
    private final Map<String, HuaweiProduct> products = new ConcurrentHashMap<>();
    private final IapClient iapClient;

    /**
     * Owned purchases of the running restore; each failed, pending or successful purchase
     * notification polls one entry, and the restore ends when it is empty.
     */
    final ConcurrentLinkedQueue<PurchaseResultInfo> restoredPurchases = new ConcurrentLinkedQueue<>();
    /**
     * Set by restoreTransaction and cleared here or by RestoreHandler; a second restore call while
     * it is set returns early.
     */
    volatile boolean restoreRunning;

    /**
     * Work deferred by runWhenReady until the isEnvReady check ends.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

    /**
     * Last isEnvReady result; sendPurchaseToServer reads the carrier id from it.
     */
    private IsEnvReadyResult envReadyResult = null;

    /**
     * Last request passed to startPurchase; cancellation and error paths that carry no product id
     * use its sku.
     */
    private FindResult<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingRequest = FindResult.empty();

    /**
     * Result built by completePurchase before server validation; buildPurchaseResult reuses its
     * transaction and payload when the order id matches.
     */
    private FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> pendingPurchaseResult = FindResult.empty();

    /**
     * Developer payload per sku, stored at purchase start and read back when results arrive.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /**
     * Cache of validated transactions keyed by transaction id and user, given server time through
     * getServerTime3.
     */
    private final TransactionStorage transactionStorage = new TransactionStorage(() -> getServerTime3());

    /**
     * Skus sent for server validation and not yet answered; sendPurchaseToServer skips a sku
     * already in the list, and the validation answers remove or clear entries.
     */
    private final List<String> pendingSkus =  Collections.synchronizedList(new ArrayList<>());

    /**
     * Pairs the raw purchase JSON and its signature with the parsed InAppPurchaseData; the
     * constructor throws JSONException for data that cannot be parsed, and callers catch it.
     */
    static final class PurchaseData2 {
        final InAppPurchaseData purchaseInfo;
        final String purchaseData;
        final String signature;

        PurchaseData2(@NonNull String purchaseData, @NonNull String signature) throws JSONException {
            this.purchaseData = purchaseData;
            this.signature = signature;
            this.purchaseInfo = new InAppPurchaseData(purchaseData);
        }

        @NonNull
        public String getProductId2() {
            return purchaseInfo.getProductId();
        }

        public int getPurchaseState() {
            return purchaseInfo.getPurchaseState();
        }

        public String getPurchaseToken() {
            return purchaseInfo.getPurchaseToken();
        }
    }

    /**
     * Creates one IAP client from the application context and enables pending purchases on it. No
     * connection is made here; it starts on onStart, startConnection or the first runWhenReady.
     */
    HuaweiBilling() {
        MRGSLog.d(LOG_TAG + " init");

        iapClient = Iap.getIapClient(MRGService.getAppContext());
        iapClient.enablePendingPurchase();
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d(LOG_TAG + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled") );
        this.autoRestore = autoRestore;
    }

    /**
     * Same as the two-argument form with an empty developer payload.
     */
    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        buyItem(sku, "");
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();

        // A null sku becomes a failed-purchase notification with no product, not an exception.
        if (sku == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Sku can not be null");
            reportPurchaseError(error, null, false);
            return;
        }

        startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request is reported the same way as a null sku.
        if (request == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null");
            reportPurchaseError(error, null, false);
            return;
        }

        startPurchase(request);
    }

    @Override
    public void redeemPromoCode(String promocode) {
        // no-op
    }

    @Override
    public String getBillingName() {
        return "huawei";
    }

    /**
     * Returns a new list of the map values, so callers can change it freely; the order is not
     * defined.
     */
    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    /**
     * Null when the sku is null or not loaded.
     */
    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return findProduct(sku).orElse(null);
    }

    /**
     * Reports the current connection flag only; it neither starts a connection nor uses the
     * context.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingReady();
    }

    @Override
    public void onStart() {
        MRGSLog.function();
        connectToService();
    }

    /**
     * Uses a client bound to the given activity instead of the shared one and launches the
     * returned screen on success; a failure is only logged.
     */
    @Override
    public void openSubscriptionManager(@NonNull Activity startActivity) {
        StartIapActivityReq request = new StartIapActivityReq();
        request.setType(2);
        Iap.getIapClient(startActivity)
                .startIapActivity(request)
                .addOnSuccessListener(result -> startIapActivity2(startActivity, result))
                .addOnFailureListener(e -> logStartIapFailure(e));
    }

    /**
     * Server rejected a validation. A null childElement falls back to the sku of the last purchase
     * request. A known sku is removed from pendingSkus; an unknown one clears the whole list, so
     * no sku stays skipped by sendPurchaseToServer.
     */
    @Override
    public void requestFail(int errorNo, String errorMessage, String childElement, MRGSMap payload) {
        String sku = childElement;
        if (sku == null) {
            sku = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : null ;
        }

        FindResult<HuaweiProduct> product = findProduct(sku);
        if (product.isPresent()) {
            pendingSkus.remove(sku);
        } else {
            pendingSkus.clear();
        }

        reportPurchaseError(MRGSBillingError.MRGSBillingError(errorNo, errorMessage), product.isPresent() ? product.get() : null, false);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();

        // Records the call for the integration diagnostic before any checks, so rejected requests
        // are also counted.
        BillingDiagnostic diagnostic = IntegrationChecker.getModule(BillingDiagnostic.class);
        diagnostic.loadProducts();

        // An empty request is answered with a products error at once, without connecting.
        if (request.isEmpty()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products");
            postProductsError(BankProductsResponse.newInstance(error));
            return;
        }

        runWhenReady(() -> loadProducts2(request));
    }

    /**
     * Server accepted a validation. An unknown sku clears pendingSkus and reports a failure with a
     * placeholder product. A known sku is removed from pendingSkus and goes on to consume or
     * acknowledge.
     */
    @Override
    public void requestSuccess(@NonNull ValidationResultV2 result, @NonNull MRGSMap payload) {
        MRGSLog.d(LOG_TAG + " requestSuccess answer: " + result.getMessage());

        final String sku = result.getProductId();

        MRGSBillingProduct purchaseItem = findProduct(sku).orElse(null);
        if (purchaseItem == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku);
            pendingSkus.clear();
            reportPurchaseError(error, new BillingProduct(sku), false);
            return;
        }

        pendingSkus.remove(sku);
        HuaweiProduct huaweiProduct = (HuaweiProduct) purchaseItem;
        handleValidatedPurchase(huaweiProduct, result);
    }

    /**
     * Does nothing when no products are loaded, because dispatchPurchaseState could not match
     * restored skus, or when a restore is running.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        BillingDiagnostic diagnostic = IntegrationChecker.getModule(BillingDiagnostic.class);
        diagnostic.restoreTransactions();

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        // The flag is set before deferring, so a second call made while the connection is still
        // pending also returns early.
        restoreRunning = true;
        runWhenReady(() -> runRestoreInBackground());
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = FindResult.ofNullable(delegate);
    }

    @Override
    public void startConnection() {
        connectToService();
    }

    /**
     * Runs on the executor; the automatic restore starts only after the delegate has seen the
     * products.
     */
    private void notifyProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsResponse(response);
        }

        if (autoRestore) {
            restoreTransaction();
        }
    }

    /**
     * No-op when connected or connecting. The outcome is handled in onEnvReady or onSetupFailed,
     * and both drain pendingTasks.
     */
    private void connectToService() {
        MRGSLog.d(LOG_TAG + " connectToService: connected=" + connected + " connecting=" + connecting);

        if (connected || connecting) {
            return;
        }

        connecting = true;
        iapClient.isEnvReady(true)
                .addOnSuccessListener(result -> onEnvReady(result))
                .addOnFailureListener(e -> onSetupFailed(e));
    }

    /**
     * After notifying, counts this result toward the end of a running restore.
     */
    private void notifyFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveFailedPurchase(result);
        }
        finishRestoreIfDone();
    }

    private void notifyPendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceivePendingPurchase(result);
        }
        finishRestoreIfDone();
    }

    /**
     * Server time supplier for TransactionStorage, cast to long.
     */
    private static Long getServerTime3() {
        return (long) MRGService.getInstance().getServerTime();
    }

    /**
     * Empties the queue, then starts PurchaseRestorer; RestoreHandler refills the queue with
     * whatever the three owned-purchases queries return.
     */
    private void restorePurchases() {
        restoredPurchases.clear();

        new PurchaseRestorer(iapClient, new RestoreHandler(this)).queryNextType();
    }

    private void runRestoreInBackground() {
        ThreadUtils.invokeInBackground(() -> restorePurchases());
    }

    @NonNull
    public static HuaweiBilling newInstance() {
        return new HuaweiBilling();
    }

    /**
     * Copies and clears the queue before running, so a task that queues again through runWhenReady
     * lands in the live queue instead of this loop. It runs after both setup outcomes, so queued
     * tasks also run when connected is false.
     */
    private void drainPendingTasks() {
        final LinkedList<Runnable> pendingTasks = new LinkedList<>(this.pendingTasks);
        this.pendingTasks.clear();
        while (!pendingTasks.isEmpty()) {
            ExecutorUtils.execute(pendingTasks.poll());
        }
    }

    /**
     * Builds the cancelled result from pendingRequest. With no pending request, the product is
     * null, the name is empty and the payload is "".
     */
    private void notifyPurchaseCanceled() {
        MRGSLog.function();

        MRGSBillingProduct product = pendingRequest.isPresent()
                ? new BillingProduct(pendingRequest.get().getProductId())
                : null;

        String productName = product != null ? product.getSku() : "";

        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");

        // A request whose payload FindResult is null or empty falls back to "" as well.
        FindResult<String> developerPayload = pendingRequest.isPresent() ? pendingRequest.get().getDeveloperPayload() : FindResult.of("");
        if (developerPayload == null || !developerPayload.isPresent()) {
            developerPayload = FindResult.of("");
        }

        postCancelledPurchase(new BankPurchaseResult(productName, product, error, developerPayload.get()));
    }

    /**
     * Leaves the client disconnected, so the next runWhenReady tries to connect again.
     */
    private void onSetupFailed(@NonNull Exception e) {
        MRGSLog.d(LOG_TAG + " onBillingSetupFailed");

        connecting = false;
        connected = false;
        MRGSLog.d(LOG_TAG + " connection failed, case: " + e);
        drainPendingTasks();
    }

    /**
     * After notifying, counts this success toward the end of a running restore.
     */
    private void notifySuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveSuccessfulPurchase(result);
        }
        finishRestoreIfDone();
    }

    /**
     * When connected, the callback runs at once on the calling thread. Otherwise it is queued, a
     * connection is started, and the callback is later posted with whatever state the check left.
     */
    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        if (isBillingReady()) {
            if (callback != null) {
                callback.onAvailable(isBillingReady());
            }
            return;
        }
        runWhenReady(() -> postAvailableCallback(callback));
    }

    /**
     * A "cons" product is consumed after its owned purchase is found. Other types are only looked
     * up among owned purchases, and the validation is cached before success is reported.
     */
    private void handleValidatedPurchase(@NonNull HuaweiProduct huaweiProduct, @NonNull ValidationResultV2 result) {
        MRGSLog.function(true);

        if (huaweiProduct.getType().equals("cons")) {
            queryOwnedPurchasesInBackground(huaweiProduct, result);
        } else {
            acknowledgeInBackground(huaweiProduct, result);
        }
    }

    private void notifyRestoreCompleted() {
        if (delegate.isPresent()) {
            delegate.get().onTransactionsRestoreCompleted();
        }
    }

    private void postPendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        ExecutorUtils.execute(() -> notifyPendingPurchase(result));
    }

    /**
     * A return code of 0 means connected. Otherwise the status code and message are logged, with
     * -1 and "unknown error" when there is no status. The queue is drained either way.
     */
    private void onEnvReady(@NonNull IsEnvReadyResult result) {
        connecting = false;
        connected = result.getReturnCode() == 0;
        envReadyResult = result;

        if (!connected) {
            Status status = result.getStatus();
            int code = status != null ? status.getStatusCode() : -1;
            String message = status != null ? status.getStatusMessage() : "unknown error";
            MRGSLog.d(LOG_TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", code, message));
        } else {
            MRGSLog.d(LOG_TAG + " onBillingSetupFinished");
        }

        drainPendingTasks();
    }

    /**
     * Each restore-time notification removes one queue entry, which one does not matter, only the
     * count. Example: three restored purchases yield three notifications, and the third empties
     * the queue and posts completion.
     */
    private void finishRestoreIfDone() {
        if (restoreRunning) {
            restoredPurchases.poll();
            if (restoredPurchases.isEmpty()) {
                restoreRunning = false;
                postRestoreCompleted();
            }
        }
    }

    private void notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsError(response);
        }
    }

    /**
     * Package-private so ProductLoadHandler can report load errors.
     */
    void postProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        ExecutorUtils.execute(() -> notifyProductsError(response));
    }

    private boolean isBillingReady() {
        MRGSLog.d("isBillingAvailable: " + connected);
        return connected;
    }

    private void notifyCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveCancelledPurchase(result);
        }
    }

    private void postCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        ExecutorUtils.execute(() -> notifyCancelledPurchase(result));
    }

    /**
     * Empty for a null sku or one not in products.
     */
    @NonNull
    private FindResult<HuaweiProduct> findProduct(String sku) {
        MRGSLog.function();

        HuaweiProduct item = null;
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return FindResult.ofNullable(item);
        }
        MRGSLog.d("getProductInfoInternal item is: " + item);
        return FindResult.empty();
    }

    /**
     * Package-private so RestoreHandler can end an empty restore.
     */
    final void postRestoreCompleted() {
        ExecutorUtils.execute(() -> notifyRestoreCompleted());
    }

    /**
     * The price type comes from the product's type string, and the developer payload is set only
     * when present. Success opens the proxy activity; failure is reported as a purchase error.
     */
    private void createPurchaseIntent(@NonNull HuaweiProduct item,
                                      @NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request,
                                      @NonNull Activity activity) {
        MRGSLog.d(LOG_TAG + " call createPurchaseIntent");

        BillingMetrics.logPurchasingEvent();
        // Passes the product's type string to ProductTypes.typeToCode and uses the returned code
        // as the purchase's price type.
        final int priceType = ProductTypes.typeToCode(item.type);

        PurchaseIntentReq requestPayload = new PurchaseIntentReq();
        requestPayload.setProductId(item.sku);
        requestPayload.setPriceType(priceType);

        if (request.hasDeveloperPayload()) {
            requestPayload.setDeveloperPayload(request.getDeveloperPayload().get());
        }

        iapClient.createPurchaseIntent(requestPayload)
                .addOnSuccessListener(result -> onPurchaseIntentResult(item, activity, result))
                .addOnFailureListener(e -> onPurchaseIntentFailed(item, e));
    }

    /**
     * ProductLoader handles one batch at a time and reports the combined result through
     * ProductLoadHandler.
     */
    private void loadProducts2(MRGSBillingEntities.MRGSBankProductsRequest request) {
        new ProductLoader(request, iapClient, new ProductLoadHandler(this, request)).queryNextBatch();
    }

    private void postAvailableCallback(@Nullable MRGSBillingAvailableCallback callback) {
        ExecutorUtils.execute(() -> notifyAvailable(callback));
    }

    private void notifyAvailable(@Nullable MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingReady());
        }
    }

    /**
     * A sku loaded again replaces the earlier entry.
     */
    void addProduct(@NonNull HuaweiProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Checks run in this order: unknown sku, missing activity, no logged-in user, payload over 255
     * bytes. pendingRequest is set before them, so even a rejected request becomes the reference
     * for later cancel and error paths.
     */
    private void startPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        BillingDiagnostic diagnostic = IntegrationChecker.getModule(BillingDiagnostic.class);
        diagnostic.buyProduct();

        pendingRequest = FindResult.of(request);
        // The activity is captured now and used later, when the deferred intent call runs.
        Activity activity = MRGService.getInstance().getCurrentActivity();

        FindResult<HuaweiProduct> product = findProduct(request.getProductId());
        if (!product.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId());
            reportPurchaseError(error, new BillingProduct(request.getProductId()), false);
            return;
        }

        HuaweiProduct huaweiItem = (HuaweiProduct) product.get();

        if (activity == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: activity is null"
            ), huaweiItem, false);
            return;
        }

        final boolean isGuest = !MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent();
        if (isGuest) {
            reportPurchaseError(MRGSBillingError.unknownUser(), huaweiItem, false);
            return;
        }

        String developerPayload = request.getDeveloperPayload().orElse(null);
        // String.getBytes uses the platform default charset, UTF-8 on Android, so 128 Cyrillic
        // letters (256 bytes) exceed the limit although they are only 128 characters.
        if (developerPayload != null &&
                developerPayload.getBytes().length > 255) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
            ), huaweiItem, false);
            return;
        }
        // Stored per sku, so a later purchase of the same sku replaces this payload.
        payloadStorage.putPayload(request.getProductId(), developerPayload);

        runWhenReady(() -> createPurchaseIntent(huaweiItem, request, activity));
    }

    /**
     * Shared by the purchase flow and restore. State 0 goes to completePurchase; 3 and
     * Integer.MIN_VALUE go to a pending result; any other state is reported as an error carrying
     * the state. Unparsable data is reported against the last request's product.
     */
    void dispatchPurchaseState(@NonNull PurchaseResultInfo purchaseInfo) {
        MRGSLog.function();

        InAppPurchaseData inAppPurchaseData;

        try {
            inAppPurchaseData = new InAppPurchaseData(purchaseInfo.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d(LOG_TAG + " proceedPurchase failed: " + e);

            String productId = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "" + e);
            reportPurchaseError(error, getProductInfo(productId), false);
            return;
        }

        int state = inAppPurchaseData.getPurchaseState();
        switch (state) {
            case 0:
                completePurchase(inAppPurchaseData, purchaseInfo);
                break;
            case Integer.MIN_VALUE:
            case 3:
                deliverPurchaseResult(inAppPurchaseData, purchaseInfo);
                break;
            default:
                reportPurchaseError(MRGSBillingError.MRGSBillingError(0,
                        "proceedPurchase state: " + inAppPurchaseData.getPurchaseState()), getProductInfo(inAppPurchaseData.getProductId()), false);
        }
    }

    private void proceedPurchase(PurchaseResultInfo purchaseInfo) {
        dispatchPurchaseState(purchaseInfo);
    }

    /**
     * A pending result carries the order id and signature only, with a placeholder product for an
     * unknown sku and the stored payload or "".
     */
    private void deliverPurchaseResult(@NonNull InAppPurchaseData purchase,
                                       @NonNull PurchaseResultInfo purchaseInfo) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getOrderID());
        transaction.setSignature(purchaseInfo.getInAppDataSignature());

        String productId = purchase.getProductId();
        FindResult<HuaweiProduct> product = findProduct(productId);
        MRGSBillingProduct bankProduct = product.isPresent() ? product.get() : new BillingProduct(productId);
        String developerPayload = payloadStorage.getPayload(productId).orElse("");

        postPendingPurchase(new BankPurchaseResult(productId, bankProduct, transaction, developerPayload));
    }

    /**
     * Writes order id, raw data and token onto the shared product object. If a validation is
     * cached for this order and user, it is merged in and success is posted without a server call;
     * otherwise the result waits in pendingPurchaseResult while the purchase is sent. An unknown
     * sku is reported as an error.
     */
    private void completePurchase(@NonNull InAppPurchaseData purchase,
                                  @NonNull PurchaseResultInfo purchaseInfo) {
        MRGSLog.function();

        String sku = purchase.getProductId();
        FindResult<HuaweiProduct> itemResult = findProduct(sku);

        if (itemResult.isPresent()) {
            HuaweiProduct huaweiProduct = (HuaweiProduct) itemResult.get();
            huaweiProduct.transactionId = purchase.getOrderID();
            huaweiProduct.rawPurchaseInfo = purchaseInfo.getInAppPurchaseData();
            huaweiProduct.purchaseToken = purchase.getPurchaseToken();

            String purchaseData = purchaseInfo.getInAppPurchaseData();
            String dataSignature = purchaseInfo.getInAppDataSignature();
            String payload = payloadStorage.getPayload(sku).orElse("");

            logPurchaseData(purchaseData, dataSignature, payload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getOrderID());
            transaction.setRawPurchaseResult(purchaseData);
            transaction.setSignature(dataSignature);
            transaction.setOriginalPurchaseTime(purchase.getPurchaseTime());

            FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> result = FindResult.of(
                    new BankPurchaseResult(huaweiProduct.getSku(), huaweiProduct, transaction, payload));

            // The order id doubles as the cache key that onAcknowledgeOwnedResult saves under.
            String requestId = transaction.getTransactionId();
            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");

            @Nullable
            TransactionRecord record = transactionStorage.get(requestId, userId);
            if (record != null) {
                ValidationResultV2 validationResult = new ValidationResultV2(record);
                BillingUtils.mergeTransactionData(transaction, validationResult);
                postSuccessfulPurchase(result);
                return;
            }

            // Only one result is held; a later purchase replaces it, and buildPurchaseResult then
            // rebuilds mismatched orders from the owned purchase data.
            pendingPurchaseResult = result;
            sendPurchaseToServer(purchase, purchaseInfo, huaweiProduct, payload);

        } else {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"
            );
            reportPurchaseError(error, getProductInfo(sku), false);
        }
    }

    private void logPurchaseData(String purchaseData, String dataSignature, String payload) {
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("dataSignature = " + dataSignature);
        MRGSLog.d("payload = " + payload);
    }

    /**
     * Skipped when the sku is already in pendingSkus. The receipt is a JSON map of signature and
     * data. The local price comes from micros when they are positive and a currency is set:
     * 1990000 micros give 1.99; otherwise the product's price is used.
     */
    private void sendPurchaseToServer(@NonNull InAppPurchaseData purchase,
                                      @NonNull PurchaseResultInfo purchaseInfo,
                                      HuaweiProduct huaweiProduct,
                                      String payload) {
        if (!pendingSkus.contains(purchase.getProductId())) {
            String Data = MRGSJson.stringWithMap(new MRGSMap()
                    .addObject("signature", purchaseInfo.getInAppDataSignature())
                    .addObject("data", purchaseInfo.getInAppPurchaseData())

            );

            long micros = huaweiProduct.getProductInfo().getMicrosPrice();
            String currency = huaweiProduct.getProductInfo().getCurrency();

            PurchaseBuilders.PurchaseBuilder purchaseBuilder = new PurchaseBuilders.PurchaseBuilder(false);
            if (micros > 0 && !StringUtils.isEmpty(currency)) {
                purchaseBuilder.setLocalPrice(0.000001 * micros, currency);
            } else {
                purchaseBuilder.setPrice(huaweiProduct.price);
            }

            purchaseBuilder.setDescription(huaweiProduct.description)
                    .setTitle(huaweiProduct.title)
                    .setSku(huaweiProduct.sku)
                    .setReceipt(Data)
                    .setTransactionId(purchase.getOrderID())
                    .setDeveloperPayload(payload)
                    .setBillingName("huawei");

            // The carrier id is added only when the environment check returned a non-empty one.
            if (envReadyResult != null) {
                if (StringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
                    purchaseBuilder.setCarrierId(envReadyResult.getCarrierId());
                }
            }

            // For consumables, the user saved with the payload takes precedence, then the current
            // user, then ""; other types use only the current user.
            if(huaweiProduct.type.equals("cons")){
                String userId = (String) payloadStorage.retrieveUserFromPayload(huaweiProduct.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                purchaseBuilder.setUserId(userId);
            } else {
                String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                purchaseBuilder.setUserId(userId);
            }

            purchaseBuilder.setProductType(huaweiProduct.type);
            purchaseBuilder.setPurchaseInfo(huaweiProduct.sku, purchase.getOrderID(), huaweiProduct.type, micros, huaweiProduct.getCurrency());

            MRGSLog.d("billing params2Send = " + purchaseBuilder.build());

            // Added just before sending, so a duplicate result for this sku arriving before the
            // server answers is not sent again.
            pendingSkus.add(huaweiProduct.getSku());
            MRGSTransferManager.send(purchaseBuilder.build());
            MRGSLog.d("Product info was send");
        }
    }

    /**
     * Reuses the pending transaction and its payload when it is a BankTransaction with the same
     * order id; otherwise builds a new transaction from the owned purchase and takes the payload
     * from it. The validation result is merged in either way.
     */
    @NonNull
    private BankPurchaseResult buildPurchaseResult(@NonNull MRGSBillingProduct product,
                                                   @NonNull ValidationResultV2 result,
                                                   @NonNull PurchaseData2 data,
                                                   @NonNull FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> payload) {
        final String sku = product.getSku();

        MRGSBillingEntities.MRGSBankTransaction transaction = null;
        if (payload.isPresent()) {
            transaction = payload.get().getTransaction();
        }

        final String transactionId = data.purchaseInfo.getOrderID();

        final String developerPayload;
        final BankTransaction bankTransaction;

        // A missing pending result leaves transaction null, which fails instanceof and takes the
        // rebuild branch.
        if (transaction instanceof BankTransaction && transaction.getTransactionId().equals(transactionId)) {
            developerPayload = payload.get().getDeveloperPayload();
            bankTransaction = (BankTransaction) transaction;
        } else {
            developerPayload = data.purchaseInfo.getDeveloperPayload();

            bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(transactionId);
            bankTransaction.setOriginalPurchaseTime(data.purchaseInfo.getPurchaseTime());
            bankTransaction.setRawPurchaseResult(data.purchaseData);
            bankTransaction.setSignature(data.signature);
        }

        BillingUtils.mergeTransactionData(bankTransaction, result);
        return new BankPurchaseResult(sku, product, bankTransaction, developerPayload);
    }

    private void onPurchaseIntentFailed(HuaweiProduct item, Exception e) {
        MRGSLog.d(LOG_TAG + " createPurchaseIntent, onFiled: " + e);
        reportPurchaseError(MRGSBillingError.HuaweiError(1, e.getMessage()), item, false);
    }

    /**
     * A null result, a null status or a status without resolution is reported as an error.
     * Otherwise the proxy activity shows the purchase screen, and the outcome returns through
     * onPurchaseResult.
     */
    private void onPurchaseIntentResult(HuaweiProduct item, Activity activity, PurchaseIntentResult result) {
        MRGSLog.d(LOG_TAG + " createPurchaseIntent, onSuccess");
        if (result == null) {
            MRGSLog.d(LOG_TAG + " result is null");
            reportPurchaseError(MRGSBillingError.HuaweiError(1, "result is null"), item, false);
            return;
        }

        Status status = result.getStatus();
        if (status == null) {
            MRGSLog.d(LOG_TAG + " status is null");
            reportPurchaseError(MRGSBillingError.HuaweiError(1, "status is null"), item, false);
            return;
        }

        if (status.hasResolution()) {
            HuaweiBillingProxyActivity.start(activity, new StatusFix(status));
        } else {
            MRGSLog.d(LOG_TAG + " resolution intent is null");
            reportPurchaseError(MRGSBillingError.HuaweiError(1, "resolution intent is null"), item, false);
        }
    }

    /**
     * When connected, the task runs on the executor; otherwise it is queued and a connection
     * attempt starts, which does nothing if one is already in progress.
     */
    private void runWhenReady(@NonNull Runnable runnable) {
        if (isBillingReady()) {
            ExecutorUtils.execute(runnable);
        } else {
            pendingTasks.add(runnable);
            connectToService();
        }
    }

    /**
     * The failure is attributed to the last request's product, or to none when that sku is not
     * loaded.
     */
    private void reportProceedError(int billingResponse, @NonNull String debugMessage) {
        MRGSLog.function();

        MRGSLog.error("proceedPurchasesError: " + debugMessage);
        String productId = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
        FindResult<HuaweiProduct> product = findProduct(productId);
        reportPurchaseError(MRGSBillingError.HuaweiError(billingResponse, debugMessage), product.isPresent() ? product.get() : null, false);
    }

    private void consumeInBackground(@NonNull HuaweiProduct item,
                                     @NonNull PurchaseData2 purchaseData,
                                     @NonNull ValidationResultV2 result) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> consumePurchase(purchaseData, item, result));
    }

    /**
     * Consumes by purchase token. Success posts the purchase, built against pendingPurchaseResult;
     * the consume result itself is not inspected.
     */
    private void consumePurchase(final HuaweiBilling.PurchaseData2 purchaseData,
                                 final HuaweiProduct huaweiProduct,
                                 final ValidationResultV2 result) {

        ConsumeOwnedPurchaseReq purchaseReq = new ConsumeOwnedPurchaseReq();
        purchaseReq.setPurchaseToken(purchaseData.getPurchaseToken());

        iapClient.consumeOwnedPurchase(purchaseReq)
                .addOnSuccessListener(consumeResult -> onConsumeOwnedSuccess(huaweiProduct, result, purchaseData, consumeResult))
                .addOnFailureListener(e -> onConsumeOwnedFailed(huaweiProduct, e));
    }

    /**
     * Failure of the owned-purchases query that precedes consumption.
     */
    private void onConsumeFailed(@NonNull HuaweiProduct item, Exception e) {
        reportPurchaseError(
                MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: " + e),
                item, false
        );
    }

    private void queryOwnedPurchasesInBackground(@NonNull HuaweiProduct item,
                                                 @NonNull ValidationResultV2 result) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> queryOwnedPurchasesForConsume(item, result));
    }

    /**
     * Queries owned purchases of the item's price type so the matching purchase data and token can
     * be found for consumption.
     */
    private void queryOwnedPurchasesForConsume(HuaweiProduct item, ValidationResultV2 result) {
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(ProductTypes.typeToCode(item.type));
        iapClient.obtainOwnedPurchases(ownedPurchasesReq)
                .addOnSuccessListener(response -> onConsumeOwnedResult(item, result, response))
                .addOnFailureListener(e -> onConsumeFailed(item, e));
    }

    private void acknowledgeInBackground(@NonNull HuaweiProduct item,
                                         @NonNull ValidationResultV2 result) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> queryOwnedPurchasesForAcknowledge(item, result));
    }

    /**
     * Same query as for consumption, but the result goes to onAcknowledgeOwnedResult.
     */
    private void queryOwnedPurchasesForAcknowledge(HuaweiProduct item, ValidationResultV2 result) {
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(ProductTypes.typeToCode(item.type));
        iapClient.obtainOwnedPurchases(ownedPurchasesReq)
                .addOnSuccessListener(response -> onAcknowledgeOwnedResult(item, result, response))
                .addOnFailureListener(e -> onAcknowledgeFailed(item, e));
    }

    private void onAcknowledgeFailed(HuaweiProduct huaweiProduct, Exception e) {
        reportPurchaseError(
                MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: " + e),
                huaweiProduct, false
        );
    }

    private void onConsumeOwnedFailed(HuaweiProduct item, Exception e) {
        MRGSLog.d(LOG_TAG + " consumeOwnedPurchase failed: " + e.getMessage());
        reportPurchaseError(MRGSBillingError.HuaweiError(1, e.getMessage()), item, false);
    }

    /**
     * Item, data and signature lists are read by the same index. The first entry whose sku matches
     * is parsed; a parse failure also ends the scan and leaves nothing to consume, which is
     * reported. A null response or data list is reported separately.
     */
    private void onConsumeOwnedResult(HuaweiProduct item, ValidationResultV2 result, OwnedPurchasesResult response) {
        PurchaseData2 purchaseData = null;
        if (response != null && response.getInAppPurchaseDataList() != null) {
            for (int i = 0; i < response.getInAppPurchaseDataList().size(); i++) {
                if (item.sku.equals(response.getItemList().get(i))) {
                    try {
                        String purchaseDataStr = response.getInAppPurchaseDataList().get(i);
                        String signature = response.getInAppSignature().get(i);
                        purchaseData = new PurchaseData2(purchaseDataStr, signature);
                        break;
                    } catch (Exception ex) {
                        MRGSLog.d(LOG_TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + ex);
                        break;
                    }
                }
            }

            if (purchaseData != null) {
                consumeInBackground(item, purchaseData, result);
            } else {

                reportPurchaseError(
                        MRGSBillingError.HuaweiError(1, "inAppPurchaseData, inAppPurchaseData is null "),
                        item, false
                );
            }
        } else {
            reportPurchaseError(
                    MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: result is empty"),
                    item, false
            );
        }
    }

    private void onConsumeOwnedSuccess(HuaweiProduct huaweiProduct, ValidationResultV2 result, PurchaseData2 purchaseData, ConsumeOwnedPurchaseResult consumeOwnedPurchaseResult) {
        MRGSLog.d(LOG_TAG + " consumeOwnedPurchase success");
        postSuccessfulPurchase(FindResult.ofNullable(buildPurchaseResult(huaweiProduct, result, purchaseData, pendingPurchaseResult)));
    }

    private void postSuccessfulPurchase(@NonNull FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> result) {

        if (!result.isPresent()) return;
        MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();

        ExecutorUtils.execute(() -> notifySuccessfulPurchase(purchaseResult));
    }

    /**
     * Parses every owned purchase and skips unparsable ones, then takes the first whose product id
     * matches. For state 0, the validation is cached under its transaction id and the current user
     * before success is posted; completePurchase looks records up by order id and user. Any other
     * state is reported with the state as the error code.
     */
    private void onAcknowledgeOwnedResult(HuaweiProduct huaweiProduct, ValidationResultV2 result, OwnedPurchasesResult response) {
        if (response != null && response.getInAppPurchaseDataList() != null) {
            List<PurchaseData2> list = new ArrayList<>();

            for (int i = 0; i < response.getInAppPurchaseDataList().size(); i++) {
                try {
                    String purchaseDataStr = response.getInAppPurchaseDataList().get(i);
                    String signature = response.getInAppSignature().get(i);
                    list.add(new PurchaseData2(purchaseDataStr, signature));
                } catch (Exception e) {
                    MRGSLog.d(LOG_TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                }
            }

            FindResult<PurchaseData2> itemResult = ListFinder.find(list, huaweiProduct.sku, HuaweiBilling::matchesSku);
            if (itemResult.isPresent()) {
                PurchaseData2 purchaseData = itemResult.get();
                if (purchaseData.getPurchaseState() == 0) {

                    String requestId = result.getTransactionId();
                    String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                    JSONObject data = result.getOriginalJson();
                    transactionStorage.save(new TransactionRecord(requestId, userId, data));

                    postSuccessfulPurchase(FindResult.ofNullable(buildPurchaseResult(huaweiProduct, result, purchaseData, pendingPurchaseResult)));
                } else {
                    reportPurchaseError(
                            MRGSBillingError.HuaweiError(purchaseData.getPurchaseState(), "onAcknowledgePurchaseResponse, state: " + purchaseData.getPurchaseState()),
                            huaweiProduct, false
                    );
                }
            }
        } else {
            reportPurchaseError(
                    MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: result is empty"),
                    huaweiProduct, false);
        }
    }

    /**
     * Match predicate for ListFinder.find, comparing the product id with the searched sku.
     */
    private static boolean matchesSku(PurchaseData2 purchaseData, String sku) {
        return purchaseData.getProductId2().equals(sku);
    }

    /**
     * Logs the failure and, when it did not come from the server, sends its text to the server
     * through MRGSPayLog; every call in this class passes false. The posted result uses the
     * product's sku, or "" when the product is null, together with its stored payload. The
     * notification also advances a running restore.
     */
    private void reportPurchaseError(@NonNull MRGSError error, @Nullable MRGSBillingProduct product, boolean isAnswerFromServer) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);

        if (!isAnswerFromServer) {
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }

        final String sku = product != null ? product.getSku() : "";
        final MRGSBillingEntities.MRGSBankTransaction transaction = PurchaseTransactionFactory.create(product);
        final FindResult<String> payload = payloadStorage.getPayload(product != null ? product.getSku() : null);
        postFailedPurchase(new BankPurchaseResult(sku, product, transaction, error, payload.orElse("")));
    }

    /**
     * Package-private so ProductLoadHandler can deliver loaded products.
     */
    void postProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        ExecutorUtils.execute(() -> notifyProductsResponse(response));
    }

    private void postFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        ExecutorUtils.execute(() -> notifyFailedPurchase(result));
    }

    /**
     * Splits a products request by type into price types 0 ("cons"), 1 ("noncons") and 2 ("subs"),
     * then into batches, and queries them one at a time, acting as its own listener. Each success
     * appends products and moves on; the first failure ends the load with an error and drops
     * products gathered so far.
     */
    static class ProductLoader implements OnSuccessListener<ProductInfoResult>, OnFailureListener {

        private final IapClient iapClient;

        /**
         * Requested type per sku, used to set the type on each returned product.
         */
        private final TreeMap<String, String> skuTypes = new TreeMap<>();

        private final ArrayList<HuaweiProduct> loadedProducts;
        /**
         * Remaining price-type and sku-list batches, queried in queue order.
         */
        private final Queue<Pair<Integer, List<String>>> pendingBatches = new LinkedList<>();

        private final LoadListener callback;

        public interface LoadListener {
            void onLoadSuccess(List<HuaweiProduct> products);

            void onLoadError(MRGSError error);
        }

        ProductLoader(@NonNull MRGSBillingEntities.MRGSBankProductsRequest request,
                      @NonNull IapClient client,
                      @NonNull LoadListener callback) {
            this.iapClient = client;
            this.callback = callback;
            loadedProducts = new ArrayList<>(request.getItems().size());

            List<String> consumables = new ArrayList<>();
            List<String> nonConsumables = new ArrayList<>();
            List<String> subscriptions = new ArrayList<>();

            for (Pair item : request.getItems()) {
                skuTypes.put((String) item.first, (String) item.second);
                switch ((String) item.second) {
                    case "subs":
                        subscriptions.add((String) item.first);
                        break;
                    case "noncons":
                        nonConsumables.add((String) item.first);
                        break;
                    case "cons":
                        consumables.add((String) item.first);
                        break;
                    default:
                        // A sku with an unknown type is logged and not queried, though its type
                        // stays in skuTypes.
                        MRGSLog.d(HuaweiBilling.LOG_TAG + " unknown product type: " + item.first);
                }
            }

            if (!consumables.isEmpty()) {
                enqueueBatches(0, consumables);
            }

            if (!nonConsumables.isEmpty()) {
                enqueueBatches(1, nonConsumables);
            }

            if (!subscriptions.isEmpty()) {
                enqueueBatches(2, subscriptions);
            }
        }

        /**
         * Cuts the list into slices of at most MAX_BATCH_SIZE: 800 ids give slices 0–349, 350–699
         * and 700–799, three requests. The slices are views of the list.
         */
        private void enqueueBatches(int priceType, @NonNull List<String> items) {
            for (int i = 0; i < items.size(); i += MAX_BATCH_SIZE) {
                pendingBatches.add(new Pair<>(
                        priceType,
                        items.subList(i, Math.min(i + MAX_BATCH_SIZE, items.size()))
                ));
            }
        }

        @Override
        public void onSuccess(ProductInfoResult result) {
            // A null result adds nothing but still moves on to the next batch.
            if (result != null) {
                collectProducts(result.getProductInfoList());
            }

            queryNextBatch();
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            callback.onLoadError(
                    MRGSBillingError.HuaweiError(1, e.getMessage())
            );
        }

        /**
         * With no batch left, reports every collected product; a request with no known types
         * reports success with an empty list on the first call.
         */
        void queryNextBatch() {
            Pair<Integer, List<String>> pending = pendingBatches.poll();
            if (pending != null) {
                ProductInfoReq elem = new ProductInfoReq();
                elem.setPriceType(pending.first);
                elem.setProductIds(pending.second);
                Task<ProductInfoResult> task = iapClient.obtainProductInfo(elem);
                task.addOnSuccessListener(this).addOnFailureListener(this);
            } else {
                callback.onLoadSuccess(loadedProducts);
            }
        }

        /**
         * The type is looked up by the returned product id, so an id that was not requested gets a
         * null type.
         */
        private void collectProducts(List<ProductInfo> products) {
            for (ProductInfo skuDetails : products) {
                HuaweiProduct item = HuaweiProduct.fromProductInfo(skuDetails);
                item.type = skuTypes.get(skuDetails.getProductId());
                loadedProducts.add(item);
            }
        }
    }

    /**
     * Queries owned purchases for price types 0, 1 and 2 in turn and collects them. The first
     * failure reports an error, and the remaining types are not queried.
     */
    static class PurchaseRestorer implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {

        private final IapClient iapClient;

        private final Queue<Integer> pendingTypes = new LinkedList<>();
        private final List<PurchaseResultInfo> restoredPurchases = new ArrayList<>();

        private final RestoreListener callback;

        public interface RestoreListener {
            void onRestoreSuccess(List<PurchaseResultInfo> restoredPurchases);

            void onRestoreError(MRGSError error);
        }

        PurchaseRestorer(@NonNull IapClient iapClient, @NonNull RestoreListener callback) {
            this.iapClient = iapClient;
            this.callback = callback;

            // Price types queried one after another.
            pendingTypes.add(0);
            pendingTypes.add(1);
            pendingTypes.add(2);
        }

        /**
         * With no type left, hands over every collected purchase; otherwise starts the next query
         * with this object as listener.
         */
        void queryNextType() {
            Integer priceType = pendingTypes.poll();
            if (priceType != null) {
                OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                ownedPurchasesReq.setPriceType(priceType);
                Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(ownedPurchasesReq);
                task.addOnSuccessListener(this).addOnFailureListener(this);
            } else {
                callback.onRestoreSuccess(restoredPurchases);
            }
        }

        @Override
        public void onSuccess(OwnedPurchasesResult response) {
            // A null response or data list adds nothing but still moves on to the next type.
            if (response != null && response.getInAppPurchaseDataList() != null) {
                collectPurchases(response);
            }

            queryNextType();
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            callback.onRestoreError(
                    MRGSBillingError.HuaweiError(1, e.getMessage())
            );
        }

        /**
         * Data and signature lists are paired by index into PurchaseResultInfo objects, like the
         * ones a live purchase returns.
         */
        private void collectPurchases(OwnedPurchasesResult result) {
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                PurchaseResultInfo purchaseResultInfo = new PurchaseResultInfo();
                purchaseResultInfo.setInAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                purchaseResultInfo.setInAppDataSignature(result.getInAppSignature().get(i));
                restoredPurchases.add(purchaseResultInfo);
            }
        }
    }

    /**
     * A null result is ignored.
     */
    private static void startIapActivity2(Activity activity, StartIapActivityResult result) {
        if (result != null) {
            result.startActivity(activity);
        }
    }

    private static void logStartIapFailure(Exception e) {
        MRGSLog.d("Huawei startIapActivity onFailure: " + e.getMessage());
    }

    /**
     * Code 0 with data is processed on a background thread, and 60000 is treated as a user
     * cancellation. Anything else, including code 0 with null data, is reported as an error with
     * the returned message or "unknown".
     */
    @Override
    public void onPurchaseResult(int errorCode, PurchaseResultInfo purchaseInfo) {
        MRGSLog.function();

        if(errorCode == 0 && purchaseInfo != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchaseInBackground(purchaseInfo);
        } else if (errorCode == 60000){
            BillingMetrics.logCanceledEvent();
            notifyPurchaseCanceled();
        }else {
            BillingMetrics.logFailedEvent();
            reportProceedError(errorCode, "" + (purchaseInfo != null ? purchaseInfo.getErrMsg() : "unknown"));
        }
    }

    private void proceedPurchaseInBackground(@NonNull PurchaseResultInfo purchaseInfo) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> proceedPurchase(purchaseInfo));
    }
}
