/*
 * Connects the MRGS billing interface to a my-games BillingClient. It loads product details into
 * an in-memory map, starts purchase flows for loaded products, and turns purchase updates from the
 * client into delegate callbacks. requestProductsInfo must succeed before buyItem, because
 * startPurchase rejects any SKU that is not in the map. The constructor registers this object as
 * the client's purchases listener, so onPurchasesUpdated receives every result and routes it by
 * response code to completion, server check, cancel or failure. Methods share pendingPurchase,
 * payloadStorage, storeTitle and browserModeEnabled, and every delegate call goes through
 * ExecutorUtils.post.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import server.AppInfo;
import app.device.DeviceUtils;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.BillingCallback;
import games.my.mrgs.billing.internal.BillingRequest2;
import games.my.mrgs.billing.internal.BillingRequest3;
import games.my.mrgs.billing.internal.ProductsCallback;
import games.my.mrgs.billing.internal.mygames.BillingClient;
import games.my.mrgs.billing.internal.mygames.BillingResult;
import games.my.mrgs.billing.internal.mygames.MyGamesAuthHelper;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingKt;
import games.my.mrgs.billing.internal.mygames.Product2;
import games.my.mrgs.billing.internal.mygames.Purchase2;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.ApiUrlProvider;
import games.my.mrgs.internal.UploadQueue;
import games.my.mrgs.internal.api.HttpClient;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import app.brarotor.IntegrationChecker;
import storage.ExecutorUtils;
import storage.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class MyGamesBillingImpl2 extends MRGSMyGamesBilling implements BillingCallback {

    @NonNull
    private final BillingClient billingClient;

    @NonNull
    private final String appId;

    @NonNull
    private users.FindResult<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingPurchase = users.FindResult.empty();

    /**
     * Maps SKU to loaded product. A later load of the same SKU replaces the earlier entry, and
     * nothing here removes entries, so the map only grows across loads.
     */
    @NonNull
    private final Map<String, MyGamesBillingProduct> products = new ConcurrentHashMap<>();

    /**
     * Stores the developer payload per SKU when a purchase starts. Success, pending and failure
     * results read it back later, so two purchases of the same SKU share one slot and the later
     * payload wins.
     */
    @NonNull
    private final PayloadStorage payloadStorage = new PayloadStorage();

    @Nullable
    private MRGSBillingDelegate delegate;

    /**
     * Game title from the most recent successful product load. It stays null until a load
     * completes, and launchBillingFlow passes it to the request builder.
     */
    @Nullable
    private String storeTitle;

    @NonNull
    private final MyGamesBillingKt myGamesBilling = new MyGamesBillingKt();

    /**
     * When true, onPurchasesUpdated drops every result, and launchBillingFlow builds the request
     * with test mode on.
     */
    private boolean browserModeEnabled;

    MyGamesBillingImpl2() {
        // Expects MRGService.getInstance() to return an MRGServiceImpl; any other type makes this
        // cast throw ClassCastException.
        MRGServiceImpl mrgs = (MRGServiceImpl) MRGService.getInstance();
        Context applicationContext = MRGService.getAppContext();
        ApiUrlProvider hostConfig = mrgs.getHostConfig();
        HttpClient httpClient = UploadQueue.getHttpClient();
        appId = mrgs.getIdentifier2();

        // The client reports purchase results back to this object through its purchases listener.
        billingClient = BillingClient.builder(applicationContext)
                .setRestClient(httpClient)
                .setHost(hostConfig)
                .setPurchasesUpdatedListener(this)
                .build();
        // Starts connecting as soon as the object is built, before any product or purchase request
        // is made.
        billingClient.startConnection();
    }

    @Override
    public void autoRestoreTransactions(boolean value) {
        MRGSLog.d(TAG + "#autoRestoreTransactions is not supported.");
    }

    @Override
    public void buyItem(@Nullable String sku) {
        MRGSLog.function();
        // Forwards an empty payload. An empty string passes the 255-byte check in startPurchase
        // and is stored as the payload for this SKU.
        buyItem(sku, "");
    }

    @Override
    @NonNull
    public String getBillingName() {
        return "my-games";
    }

    @Override
    @NonNull
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list each call, so products loaded later do not appear in a list the
        // caller already holds.
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Override
    @Nullable
    public MRGSBillingProduct getProductInfo(@Nullable String sku) {
        // Returns null for a null SKU without touching the map, because
        // ConcurrentHashMap.get(null) throws NullPointerException.
        return (sku != null) ? products.get(sku) : null;
    }

    @Override
    public void isAvailableInCurrentRegion(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        MRGSLog.d("MRGSMyGamesBilling#isAvailableInCurrentRegion");
        myGamesBilling.isAvailableInCurrentRegion(callback);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Reports availability without looking at the context.
        return true;
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("Not supported yet for my-games billing");
    }

    @Override
    public void redeemPromoCode(@Nullable String promoCode) {
        MRGSLog.d(TAG + "#redeemPromoCode is not supported.");
    }

    @Override
    public void requestProductsInfo(@Nullable MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        // Counts the load attempt with the diagnostic module before validation, so an empty
        // request is counted too.
        final BillingDiagnostic diagnostic = IntegrationChecker.getModule(BillingDiagnostic.class);
        diagnostic.loadProducts();
        // A null or empty request never reaches the client. It is reported to the delegate as a
        // products error with code 3.
        if (request == null || request.isEmpty()) {
            String errorString = "productsRequest with empty products";
            MRGSError error = MRGSBillingError.MRGSBillingError(3, errorString);
            BankProductsResponse response = BankProductsResponse.newInstance(error);
            dispatchProductsError(response);
            return;
        }

        final SkuDetailsCollector collector = new SkuDetailsCollector(billingClient, request);
        collector.collect(new Collector.ResultCallback<List<MyGamesBillingProduct>>() {
            @Override
            public void onFailed(@NonNull MRGSError error) {
                BankProductsResponse response = BankProductsResponse.newInstance(error);
                dispatchProductsError(response);
            }

            @Override
            public void onSuccess(@NonNull List<MyGamesBillingProduct> products) {
                // Merges the loaded products into the shared map before the response is built, so
                // getProductInfo can find them by the time the delegate hears of them.
                for (MyGamesBillingProduct product : products) {
                    addProduct(product);
                }
                // Collect requested SKUs that were not loaded
                LinkedList<String> invalidSkus = new LinkedList<>();
                HashSet<String> loadedSkus = new HashSet<>();
                for (MyGamesBillingProduct product : products) {
                    loadedSkus.add(product.getSku());
                }
                // Any requested SKU missing from the result is reported as invalid. For example, a
                // request for a, b, c that loads a and c gives invalidSkus [b]. A SKU repeated in
                // the request and not loaded is listed once per repeat.
                for (Pair<String, String> pair : request.getItems()) {
                    if (!loadedSkus.contains(pair.first)) {
                        invalidSkus.add(pair.first);
                    }
                }

                BankProductsResponse response = BankProductsResponse.newInstance(products, invalidSkus);
                dispatchProductsResponse(response);
            }
        });
    }

    @Override
    public void requestRegionAvailability(@NonNull final BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        MRGSLog.d("MRGSMyGamesBilling#requestRegionAvailability");
        myGamesBilling.requestRegionAvailability(callback);
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d(TAG + "#restoreTransaction is not supported.");
    }

    @Override
    public void setBrowserModeEnabled(boolean enabled) {
        MRGSLog.d("MRGSMyGamesBilling#setBrowserModeEnabled: " + enabled);
        this.browserModeEnabled = enabled;
    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = delegate;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        // A null callback is allowed and ignored.
        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    /**
     * Each notify helper copies the delegate into a local before testing it, so a concurrent
     * setDelegate(null) between the check and the call cannot cause a NullPointerException. With
     * no delegate, the event is dropped.
     */
    private void notifyProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onReceiveProductsResponse(response);
        }
    }

    private void notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onReceiveProductsError(response);
        }
    }

    private void notifyFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onReceiveFailedPurchase(result);
        }
    }

    private void notifyPendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onReceivePendingPurchase(result);
        }
    }

    private void notifySuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onReceiveSuccessfulPurchase(result);
        }
    }

    private void notifyCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSBillingDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onReceiveCancelledPurchase(result);
        }
    }

    @Override
    public void buyItem(@Nullable final String sku, @Nullable final String developerPayload) {
        MRGSLog.function();
        // A null SKU fails at once with code 3 and no product, so the failure result carries an
        // empty product id.
        if (sku == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Sku can not be null");
            handlePurchaseError(error, null);
            return;
        }

        MRGSBillingEntities.MRGSBankPurchaseRequest request = new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload);
        startPurchase(request);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request fails in the same way as a null SKU: code 3 with no product.
        if (request == null) {
            String errorString = "MRGSBankPurchaseRequest can not be null";
            MRGSError error = MRGSBillingError.MRGSBillingError(3, errorString);
            handlePurchaseError(error, null);
            return;
        }

        startPurchase(request);
    }

    @Override
    public void requestRegionAvailability(
            final MRGSMyGamesBillingRequestRegionParams params,
            @NonNull final BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        MRGSLog.d("MRGSMyGamesBilling#requestRegionAvailability: " + params);
        myGamesBilling.requestRegionAvailability(params, callback);
    }

    private void dispatchProductsResponse(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        // The dispatch helpers queue the delegate call through ExecutorUtils.post instead of
        // calling it inline. Delegate callbacks therefore arrive after the method that triggered
        // them has returned.
        ExecutorUtils.post(new Runnable() {
            @Override
            public void run() {
                notifyProductsResponse(response);
            }
        });
    }

    private void dispatchProductsError(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        ExecutorUtils.post(new Runnable() {
            @Override
            public void run() {
                notifyProductsError(response);
            }
        });
    }

    private void dispatchFailedPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        ExecutorUtils.post(new Runnable() {
            @Override
            public void run() {
                notifyFailedPurchase(result);
            }
        });
    }

    private void dispatchPendingPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        ExecutorUtils.post(new Runnable() {
            @Override
            public void run() {
                notifyPendingPurchase(result);
            }
        });
    }

    private void dispatchSuccessfulPurchase(users.FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        // An empty result is dropped silently, so no success callback fires.
        if (!result.isPresent()) {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();
        ExecutorUtils.post(new Runnable() {
            @Override
            public void run() {
                notifySuccessfulPurchase(purchaseResult);
            }
        });
    }

    private void dispatchCancelledPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        ExecutorUtils.post(new Runnable() {
            @Override
            public void run() {
                notifyCancelledPurchase(result);
            }
        });
    }

    private void addProduct(@NonNull MyGamesBillingProduct product) {
        MRGSLog.function();

        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
        // Puts the product under its SKU, replacing any earlier product with the same SKU.
        products.put(product.getSku(), product);
        MRGSLog.d("size: " + products.size());
    }

    private void startPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // Checks run in a fixed order: product loaded, activity present, user known, payload size.
        // The first check that fails reports a failed purchase, with the product attached once it
        // is known, and no flow is launched.
        MRGSLog.function();
        IntegrationChecker.getModule(BillingDiagnostic.class).buyProduct();
        // Records the request before any check, so even a purchase that fails to start becomes the
        // pending one seen by cancelPurchase and handleBillingError.
        pendingPurchase = users.FindResult.of(request);
        // The map only holds MyGamesBillingProduct values, because addProduct is the only writer,
        // so this cast holds.
        MyGamesBillingProduct product = (MyGamesBillingProduct) getProductInfo(request.getProductId());

        if (product == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId());
            handlePurchaseError(error, new BillingProduct(request.getProductId()));
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null");
            handlePurchaseError(error, product);
            return;
        }

        final users.FindResult<String> userId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!userId.isPresent()) {
            MRGSError error = MRGSBillingError.unknownUser();
            handlePurchaseError(error, product);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // Measures the payload in bytes of the platform default charset (UTF-8 on Android), not in
        // characters. For example, 128 Cyrillic letters encode to 256 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            MRGSError error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)");
            handlePurchaseError(error, product);
            return;
        }

        // Saves the payload under the product id before launching, so success, pending and failure
        // handling can read it back by SKU.
        payloadStorage.putPayload(request.getProductId(), developerPayload);
        BillingMetrics.logPurchasingEvent();

        final Activity finalActivity = activity;
        // The flow starts only once the OpenUDID arrives through this callback, so
        // launchBillingFlow runs after startPurchase has returned.
        MRGSDevice.getInstance().getOpenUDID(openUdid ->
                MyGamesBillingImpl2.this.launchBillingFlow(product, userId, developerPayload, request, finalActivity, openUdid));
    }

    private void launchBillingFlow(
            MyGamesBillingProduct product,
            users.FindResult<String> userId,
            @Nullable String developerPayload,
            MRGSBillingEntities.MRGSBankPurchaseRequest request,
            Activity activity,
            String openUdid
    ) {
        // userId.get() is known present here, because startPurchase returns early otherwise.
        // Values reach the builder exactly as paired below. setRegion receives a fresh random UUID
        // on every launch, so each attempt carries a distinct value.
        BillingRequest3 pr = BillingRequest3.newBuilder()
                .setProduct(product.getDetails())
                .setApplicationId(AppInfo.getInstance().getAppId())
                .setUserId(userId.get())
                .setDeveloperPayload(developerPayload)
                .setTransactionId(MyGamesAuthHelper.getAuthToken())
                .setSignature(openUdid)
                .setProductType(MRGSDevice.getInstance().getCountry())
                .setNonce(MRGSDevice.getInstance().getLanguage())
                .setPrice(AppInfo.getInstance().getVersionName())
                .setTitle(AppInfo.getInstance().getVersionCode())
                .setPurchaseToken(storeTitle)
                .setDescription(appId)
                .setChannel(request.getPromoCode())
                .setServerId(DeviceUtils.getGoogleCountryCode())
                .setRegion(UUID.randomUUID().toString())
                .setTestMode(browserModeEnabled)
                .build();

        billingClient.launchPurchaseFlow(activity, pr);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase2> purchases) {
        MRGSLog.function();
        // In browser mode no result is processed, so no delegate purchase callback fires from this
        // path.
        if (browserModeEnabled) {
            MRGSLog.d(TAG + "Browser mode is enabled, payment processing is disabled.");
            return;
        }

        if (result.getResponseCode() == 0 && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            processPurchasesInBackground(purchases);
        } else if (result.getResponseCode() == 1) {
            if (purchases == null) {
                BillingMetrics.logCanceledEvent();
                cancelPurchase();
            } else {
                verifyPurchases(purchases);
            }
        } else {
            BillingMetrics.logFailedEvent();

            String debugMessage = result.getResponseMessage();
            // Prefers the client's message. If it is empty, the text falls back to the numeric
            // code, for example "onPurchasesUpdated with responseCode: 4".
            if (StringUtils.isNotEmpty(debugMessage)) {
                debugMessage = "onPurchasesUpdated with debugMessage: " + debugMessage;
            } else {
                debugMessage = "onPurchasesUpdated with responseCode: " + result.getResponseCode();
            }
            handleBillingError(result.getResponseCode(), debugMessage);
        }
    }

    private void verifyPurchases(@NonNull List<Purchase2> purchases) {
        // Without an application id no purchase can be checked, so the whole batch is reported as
        // a single cancel.
        String currentAppId = AppInfo.getInstance().getAppId();
        if (StringUtils.isEmpty(currentAppId)) {
            MRGSLog.error("[MRGS] Current appId is null or empty. Can't check purchase.");
            BillingMetrics.logCanceledEvent();
            cancelPurchase();
            return;
        }

        // Copies the list before handing it to a background thread, so later changes to the
        // caller's list do not reach the loop.
        final List<Purchase2> listOfPurchases = new ArrayList<>(purchases);
        final String appIdForPurchases = currentAppId;
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                verifyEachPurchase(listOfPurchases, appIdForPurchases);
            }
        });
    }

    /**
     * Stops at the first purchase with an empty token and reports a cancel. Purchases before it
     * have already been sent for checking and still complete, while purchases after it are never
     * checked.
     */
    private void verifyEachPurchase(List purchases, final String currentAppId) {
        for (final Purchase2 purchase : (List<Purchase2>) purchases) {
            if (StringUtils.isEmpty(purchase.getToken())) {
                BillingMetrics.logCanceledEvent();
                cancelPurchase();
                return;
            }
            final MyGamesBillingImpl2 self = this;
            // Each check is asynchronous. Results arrive in onPurchaseChecked one purchase at a
            // time, in no order this code fixes.
            myGamesBilling.checkPlutusPurchase(currentAppId, purchase.getToken(),
                    (purchaseData, throwable) -> self.onPurchaseChecked(purchase, purchaseData, throwable));
        }
    }

    private void onPurchaseChecked(Purchase2 purchase, @Nullable String purchaseData, @Nullable Throwable throwable) {
        // The error is only logged. The outcome depends on purchaseData alone, so a failed check
        // with no data ends as a cancel.
        if (throwable != null) {
            MRGSLog.error("[MRGS] check purchase error: " + throwable.getMessage());
        }
        if (StringUtils.isNotEmpty(purchaseData)) {
            // The checked data is passed on as the transaction id, overriding the purchase's own
            // id in the result.
            proceedPurchase(purchase, purchaseData);
        } else {
            BillingMetrics.logCanceledEvent();
            cancelPurchase();
        }
    }

    private void processPurchasesInBackground(@NonNull List<Purchase2> purchases) {
        MRGSLog.function();
        // Copies the list before the background hand-off, the same as verifyPurchases.
        final LinkedList<Purchase2> listOfPurchases = new LinkedList<>(purchases);
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                proceedEachPurchase(listOfPurchases);
            }
        });
    }

    private void proceedEachPurchase(LinkedList purchases) {
        LinkedList<Purchase2> list = (LinkedList) purchases;
        for (Purchase2 purchase : list) {
            // A null transaction id keeps the purchase's own transaction id.
            proceedPurchase(purchase, null);
        }
    }

    // transactionId overrides the purchase's own transaction id when not null
    private void proceedPurchase(@NonNull Purchase2 purchase, @Nullable String transactionId) {
        MRGSLog.function();
        // State 0 reports a failure with code 0, state 1 completes the purchase, and state 2
        // reports it as pending. Any other state is skipped silently, so no callback fires for it.
        switch (purchase.getPurchaseState()) {
            case 0:
                MRGSError error = MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE");
                handlePurchaseError(error, getProductInfo(purchase.getSku()));
                break;
            case 1:
                completePurchase(purchase, transactionId);
                break;
            case 2:
                reportPendingPurchase(purchase, transactionId);
                break;
            default:
                break;
        }
    }

    private void reportPendingPurchase(@NonNull Purchase2 purchase, @Nullable String transactionId) {
        // Builds the pending result for the purchase's SKU using the chosen transaction id and the
        // purchase's raw JSON.
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(transactionId == null ? purchase.getTransactionId() : transactionId);
        transaction.setRawPurchaseResult(purchase.getOriginalJson());

        MRGSBillingProduct product = getProductInfo(purchase.getSku());
        if (product == null) {
            // An unknown SKU still gets a pending callback, using a bare product that carries only
            // the SKU, not a failure.
            product = new BillingProduct(purchase.getSku());
        }

        // Falls back to an empty payload when none was stored for this SKU.
        String payload = payloadStorage.getPayload(purchase.getSku()).orElse("");
        BankPurchaseResult result = new BankPurchaseResult(purchase.getSku(), product, transaction, payload);
        dispatchPendingPurchase(result);
    }

    private void completePurchase(@NonNull Purchase2 purchase, @Nullable String transactionId) {
        MRGSLog.function();
        // Needs the loaded product for its raw detail JSON. A SKU that was not loaded goes to the
        // failure branch below.
        MyGamesBillingProduct product = (MyGamesBillingProduct) getProductInfo(purchase.getSku());

        if (product != null) {
            String productInfo = product.getDetails().getOriginalJson();
            String purchaseData = purchase.getOriginalJson();
            String payload = payloadStorage.getPayload(purchase.getSku()).orElse("");

            logPurchaseData(productInfo, purchaseData, payload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(transactionId == null ? purchase.getTransactionId() : transactionId);
            transaction.setRawPurchaseResult(purchase.getOriginalJson());

            // Writes the transaction onto the shared product object in the map, so getProductInfo
            // for this SKU then shows the latest completed purchase.
            product.transactionId = transaction.getTransactionId();
            product.rawPurchaseInfo = transaction.getRawPurchaseResult();
            users.FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> result = users.FindResult.of(
                    new BankPurchaseResult(product.getSku(), product, transaction, payload)
            );
            dispatchSuccessfulPurchase(result);
        } else {
            String errorString = "[MRGS] purchaseComplete. Purchase item is null";
            MRGSError error = MRGSBillingError.MRGSBillingError(3, errorString);
            // So we have no product here, just need to get an error to empty product
            handlePurchaseError(error, getProductInfo(purchase.getSku()));
        }
    }

    private void logPurchaseData(String productInfo, String purchaseData, String payload) {
        MRGSLog.function();
        MRGSLog.d("productInfo = " + productInfo);
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("payload = " + payload);
    }

    private void cancelPurchase() {
        MRGSLog.function();
        String skuTempFix = "";
        // With no pending purchase the SKU stays empty, and the lookup of an empty SKU finds
        // nothing unless a product was loaded with that SKU.
        if (pendingPurchase.isPresent()) {
            skuTempFix = pendingPurchase.get().getProductId();
        }
        MRGSBillingProduct product = getProductInfo(skuTempFix);
        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
        String payload = "";
        users.FindResult<String> developerPayload;
        // Takes the payload from the pending request itself, not from payloadStorage as the other
        // result paths do.
        if (pendingPurchase.isPresent()) {
            developerPayload = pendingPurchase.get().getDeveloperPayload();
        } else {
            developerPayload = users.FindResult.of("");
        }
        if (developerPayload != null && developerPayload.isPresent()) {
            payload = developerPayload.get();
        }

        MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(skuTempFix, product, error, payload);
        dispatchCancelledPurchase(result);
    }

    private void handleBillingError(int responseCode, String debugMessage) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + debugMessage);
        // The failure is tied to the last pending purchase, because the billing result carries no
        // SKU of its own.
        String productId = pendingPurchase.isPresent() ? pendingPurchase.get().getProductId() : "";
        MRGSBillingProduct product = getProductInfo(productId);
        MRGSError error = MRGSBillingError.MyGamesBillingError(responseCode, debugMessage);
        handlePurchaseError(error, product);
    }

    private void handlePurchaseError(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);
        // Logs the error and sends its text to the server before the delegate is told, for every
        // failure path, including checks in startPurchase.
        MRGSPayLog.log("requestFail",
                "Answer from server " + error.getErrorText(),
                product
        );
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String productId = "";
        if (product != null) {
            productId = product.getSku();
        }

        // Looks up the payload by the product's SKU, or by null when there is no product.
        users.FindResult<String> developerPayload = payloadStorage.getPayload(product != null ? product.getSku() : null);
        MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(productId, product, error, developerPayload.orElse(""));
        dispatchFailedPurchase(result);
    }

    /**
     * Loads product details for one products request. The constructor queues every requested SKU
     * as a single batch. collect sends that batch once the OpenUDID is known, and onProductsLoaded
     * ends the collection with success or failure through the stored callback.
     */
    protected class SkuDetailsCollector implements Collector<List<MyGamesBillingProduct>>, ProductsCallback.Listener {

        @NonNull
        private final Map<String, String> productTypes = new TreeMap<String, String>();

        @NonNull
        private final Queue<List<String>> pendingSkuBatches = new LinkedList<List<String>>();

        @NonNull
        private final BillingClient billing;

        @NonNull
        private final ArrayList<MyGamesBillingProduct> products;

        @Nullable
        private ResultCallback<List<MyGamesBillingProduct>> callback;

        SkuDetailsCollector(
                @NonNull BillingClient billing,
                @NonNull MRGSBillingEntities.MRGSBankProductsRequest request
        ) {
            this.billing = billing;
            // The capacity is only a size hint taken from the request, not a limit on how many
            // products can be added.
            this.products = new ArrayList<MyGamesBillingProduct>(request.getItems().size());

            ArrayList<String> skus = new ArrayList<String>();
            for (Pair<String, String> pair : request.getItems()) {
                productTypes.put(pair.first, pair.second);
                skus.add(pair.first);
            }

            // With no items nothing is queued, so collect succeeds at once with an empty list.
            if (skus.size() > 0) {
                pendingSkuBatches.add(skus);
            }
        }

        @Override
        public void collect(@NonNull ResultCallback<List<MyGamesBillingProduct>> callback) {
            // Stored before the request goes out, because onProductsLoaded reports through it.
            this.callback = callback;

            List<String> skus = pendingSkuBatches.poll();
            if (skus != null) {
                final SkuDetailsCollector self = this;
                final List<String> skusForRequest = skus;
                // The request is sent from the OpenUDID callback, so collect returns before any
                // network work begins.
                MRGSDevice.getInstance().getOpenUDID(openUdid -> self.sendSkuRequest(skusForRequest, openUdid));
            } else {
                callback.onSuccess(products);
            }
        }

        private void sendSkuRequest(List skus, String openUdid) {
            // Values reach the builder as paired below. The two System.getProperty calls give null
            // when those properties are unset.
            BillingRequest2 pr = BillingRequest2.newBuilder()
                    .setSkus(skus)
                    .setApplicationId(AppInfo.getInstance().getAppId())
                    .setChannel(DeviceUtils.getGoogleCountryCode())
                    .setSessionId(System.getProperty("mrgs.mygames.operdev"))
                    .setReportUrl(System.getProperty("mrgs.mygames.billing.host"))
                    .setSignature(openUdid)
                    .setUserId(MRGSUsers.getInstance().getCurrentUserId())
                    .build();

            // This collector is the listener, so the response comes back to onProductsLoaded.
            billing.queryProducts(pr, this);
        }

        @Override
        public void onProductsLoaded(@NonNull BillingResult responseCode, String gameTitle, @Nullable List<Product2> productsDetail) {
            // Response code 0 counts as success even with a null product list, which gives an
            // empty result. Any other code fails with code 1 and the response code in the message.
            if (responseCode.getResponseCode() == 0) {
                if (productsDetail != null) {
                    addProducts(productsDetail);
                }

                MRGSLog.d("Loading skuDetails OK. Result: title - " + gameTitle + " products - " + productsDetail);
                // Replaces the stored title on every successful load, even with null, which then
                // reaches the next purchase request.
                MyGamesBillingImpl2.this.storeTitle = gameTitle;
                callback.onSuccess(products);
            } else {
                String errorString = "Error loading skuDetails. Response code: " + responseCode.getResponseCode();
                MRGSLog.error(errorString);
                callback.onFailed(MRGSBillingError.MyGamesBillingError(
                        1,
                        errorString
                ));
            }
        }

        private void addProducts(@NonNull List<Product2> productsInfo) {
            for (Product2 info : productsInfo) {
                MyGamesBillingProduct product = MyGamesBillingProduct.create(info);
                // The type is null for any SKU the server returns that was not in the request.
                product.type = productTypes.get(info.getSku());
                products.add(product);
            }
        }
    }
}
