/*
 * Runs Huawei in-app billing through an IapClient for the shared purchase billing base:
 * availability checks, product loading, purchases, restores and consumption. Each public operation
 * that needs the service goes through runWhenConnected, which runs the task on the main thread
 * once the environment is ready, or else queues it in pendingTasks and starts a single isEnvReady
 * check. handleEnvReadyResult and handleSetupFailure record the outcome in the connected and
 * connecting flags and flush the queue. A purchase flows from startPurchase through
 * launchPurchaseIntent and the resolution activity to onPurchaseResult, proceedPurchase and
 * reportTransaction, which hands the record to MRGSTransferManager; completePurchase consumes
 * consumables before reporting success.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import app.device.Preconditions;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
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
import games.my.mrgs.billing.ActivityResultListener;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.StartIapActivitySuccessListener;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.PurchaseRecord.PurchaseBuilder;
import games.my.mrgs.internal.api.Request;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

import util.ExecutorUtils;
import util.Pair2;
import util.StringUtils;

public final class HuaweiBillingService extends AbstractPurchaseBilling<HuaweiBillingProduct, HuaweiTransaction2> implements PurchaseResultListener {

    /**
     * Work waiting for the readiness check; drained by flushPendingTasks after success and after
     * failure alike, so queued tasks also run when the service is unavailable.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * Developer payload per SKU, saved in startPurchase and read back in reportTransaction to
     * recover the user of a consumable purchase.
     */
    private final PayloadStorage payloadStorage3 = new PayloadStorage();

    private final IapClient iapClient;

    /**
     * Last readiness result, kept so reportTransaction can copy its carrier id into the purchase
     * record; null until the first check completes.
     */
    private IsEnvReadyResult envReadyResult = null;
    /**
     * connecting is true only while an isEnvReady call is outstanding; connected holds whether the
     * last check returned code 0.
     */
    private boolean connecting;
    private boolean connected;

    public HuaweiBillingService(@NonNull Context context) {
        super("huawei");

        Preconditions.requireNonNull(context, "Context cannot be null.");

        this.iapClient = Iap.getIapClient(context);
        // Pending purchases are enabled once on the client, before any request is made through it.
        this.iapClient.enablePendingPurchase();
    }

    /* Service methods */

    private void connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=" + connected + " connecting=" + connecting);

        // Returns early while a check is outstanding, so tasks queued during that time all wait
        // for the same check; once connected, no further check is made.
        if (connected || connecting) {
            return;
        }

        connecting = true;

        iapClient.isEnvReady(true)
            .addOnSuccessListener(new EnvReadySuccessListener(this))
            .addOnFailureListener(new FailureCallbackAdapter(this));
    }

    /**
     * @return `true` if the environment in Huawei AppGallery is ready for making in-app purchases
     */
    private boolean isConnected() {
        MRGSLog.d("MRGSBilling isBillingAvailable: " + connected);
        return connected;
    }

    private void restoreOwnedPurchases() {
        // Starts from an empty list that QueryProductsCallback fills with the owned purchases it
        // can parse before handing it to onRestoreTransactions.
        List<HuaweiTransaction2> transactionsForConsumables = new ArrayList<>();

        OwnedPurchasesCollector restoreService = new OwnedPurchasesCollector(iapClient);
        restoreService.collect(new QueryProductsCallback(transactionsForConsumables));
    }

    private void flushPendingTasks() {
        // Snapshots and clears the queue first, so each task is posted once; tasks added after the
        // clear stay queued for a later flush or run directly if connected.
        Deque<Runnable> pendingTasksQueue = new LinkedList<>(pendingTasks);
        pendingTasks.clear();

        while (!pendingTasksQueue.isEmpty()) {
            // Posting to the main thread means queued tasks run after this method returns, never
            // inline.
            ExecutorUtils.runOnMainThread(pendingTasksQueue.poll());
        }
    }

    /* Interface methods */

    @Override
    public boolean isBillingAvailable(Context notUsed) {
        // Only reads the flag; unlike the callback overload it never starts a connection, so it
        // stays false until some queued operation triggers a check.
        return isConnected();
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        // Does not wait for a connection: the request goes straight to the client, with the start
        // result handed to a listener that holds the activity and failures to
        // ActivityResultListener.
        StartIapActivityReq req = new StartIapActivityReq();
        req.setType(2);

        iapClient.startIapActivity(req)
                .addOnSuccessListener(new StartIapActivitySuccessListener(activity))
                .addOnFailureListener(new ActivityResultListener());
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        // When already connected the callback runs synchronously on the caller's thread with true;
        // otherwise it is answered on the main thread after the check, with whatever the check
        // set.
        if (isConnected()) {
            if (callback != null) {
                callback.onAvailable(isConnected());
            }
            return;
        }
        runWhenConnected(() -> notifyAvailabilityAsync(callback));
    }

    @Override
    public void loadProducts3(@NonNull Set<? extends Pair2> productIds) {
        runWhenConnected(() -> fetchProductInfo(productIds));
    }

    @Override
    public void startPurchase(@NonNull Activity activity, @NonNull PurchaseContext<HuaweiBillingProduct> purchaseContext) {
        MRGSBillingProduct product = purchaseContext.getProduct();
        String developerPayload = purchaseContext.getDeveloperPayload();
        // The payload is stored before waiting for the connection, so it is available when the
        // purchase is reported even if the launch was queued.
        payloadStorage3.putPayload(product.getSku(), developerPayload);
        runWhenConnected(() -> launchPurchaseIntent(product, developerPayload, activity));
    }

    @Override
    public void startRestore() {
        runWhenConnected(this::scheduleRestore);
    }

    @Override
    public void completePurchase(@NonNull HuaweiBillingProduct product,
                                 @NonNull HuaweiTransaction2 transaction,
                                 @NonNull ValidationResultV2 result) {
        // Only products of type "cons" are consumed; others succeed at once, while consumables are
        // consumed on a background thread and succeed only after that call reports success.
        if (!product.getType().equals("cons")) {
            onPurchaseSuccess(product, transaction, result);
            return;
        }

        ExecutorUtils.runInBackground(() -> consumeOwnedPurchase(transaction, product, result));
    }

    @Override
    @NonNull
    public Request createValidationRequest(@NonNull HuaweiBillingProduct product,
                                           @NonNull HuaweiTransaction2 purchase) throws Exception {
        return null;
    }

    /* Callbacks */

    @Override
    public void onPurchaseResult(int responseCode, PurchaseResultInfo result) {
        // Code 0 with a non-null result is a purchase, 60000 is routed to cancel handling, and
        // every other code, including 0 with a null result, is treated as a failure; each branch
        // logs its own metric first.
        if (responseCode == 0 && result != null) {
            BillingMetrics.logPurchasedEvent();
            dispatchPurchaseSuccess(result);
        } else if (responseCode == 60000) {
            BillingMetrics.logCanceledEvent();
            handleCanceledPurchase(result);
        } else {
            BillingMetrics.logFailedEvent();
            handlePurchaseError(responseCode, result);
        }
    }

    /* Runnable Helpers */

    private void handleSetupFailure(@NonNull Exception e) {
        MRGSLog.d("MRGSBilling onBillingSetupFailed");

        // Clears both flags so the next runWhenConnected starts a fresh check, and flushes so
        // queued tasks do not wait forever; they then run while disconnected.
        connecting = false;
        connected = false;

        MRGSLog.d(" MRGSBilling connection failed, case: " + e);

        flushPendingTasks();
    }

    private void handleEnvReadyResult(@NonNull IsEnvReadyResult result) {
        connecting = false;
        // Only return code 0 counts as connected; when the status is missing the log shows code -1
        // and "unknown error".
        connected = result.getReturnCode() == 0;
        this.envReadyResult = result;

        if (connected) {
            MRGSLog.d("MRGSBilling onBillingSetupFinished");
        } else {
            Status status = result.getStatus();
            final int errorCode = status != null ? status.getStatusCode() : -1;
            final String errorMessage = status != null ? status.getStatusMessage() : "unknown error";
            MRGSLog.d(String.format("MRGSBilling couldn't connect to billing service cause code=%d and message=%s ",
                    errorCode, errorMessage));
        }

        flushPendingTasks();
    }

    private void fetchProductInfo(Set<? extends Pair2> productIds) {
        // RestoreTransactionsCallback compares the returned products with the requested ids to
        // report which ones were not found.
        new HuaweiProductCollector(iapClient, productIds).collect(new RestoreTransactionsCallback(productIds));
    }

    private void dispatchPurchaseSuccess(@NonNull PurchaseResultInfo inAppPurchaseData) {
        ExecutorUtils.runInBackground(() -> handlePurchase(inAppPurchaseData));
    }

    private void scheduleRestore() {
        ExecutorUtils.runInBackground(this::restoreOwnedPurchases);
    }

    private void notifyAvailabilityAsync(MRGSBilling.MRGSBillingAvailableCallback callback) {
        ExecutorUtils.runOnMainThread(() -> notifyAvailable(callback));
    }

    private void handleCanceledPurchase(PurchaseResultInfo transactionInfo) {
        // The transaction is null when the result is null or its data cannot be parsed; the
        // product falls back to a stub BillingProduct named after the parsed id, or "unknown" when
        // no usable id was parsed, so onPurchaseCanceledByUser always gets a product.
        HuaweiTransaction2 transaction;

        try {
            transaction = transactionInfo != null ? new HuaweiTransaction2(transactionInfo) : null;
        } catch (JSONException e) {
            transaction = null;
            MRGSLog.d("MRGSBilling Couldn't parse transaction while canceling purchase.");
        }

        // need to handle null product id
        String productId = transaction != null ? transaction.getProductId3() : null;
        MRGSBillingProduct mrgsBillingProduct = getProduct(productId);

        if (mrgsBillingProduct == null) {
            if (!StringUtils.isNotEmpty(productId)) {
                productId = "unknown";
            }
            mrgsBillingProduct = new BillingProduct(productId);
        }
        onPurchaseCanceledByUser(mrgsBillingProduct, transaction);
    }

    private void handlePurchase(PurchaseResultInfo purchaseData) {
        proceedPurchase(purchaseData);
    }

    private void notifyAvailable(MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isConnected());
        }
    }

    private static void openIapActivity(Activity activity, StartIapActivityResult result) {
        if (result != null) {
            result.startActivity(activity);
        }
    }

    private static void logIapActivityFailure(Exception e) {
        MRGSLog.d("MRGSBilling startIapActivity onFailure: " + e);
    }

    private void handlePurchaseError(int errorCode, PurchaseResultInfo purchaseData) {
        // Follows the same transaction and stub-product fallback as handleCanceledPurchase, takes
        // the message from the result or "unknown", and reports a Huawei-mapped error without
        // validation data.
        String message = purchaseData != null ? purchaseData.getErrMsg() : "unknown";

        MRGSLog.d("MRGSBilling proceedPurchasesError: errorCode - " + errorCode + " message - " + message);

        HuaweiTransaction2 transaction;
        try {
            transaction = purchaseData != null ? new HuaweiTransaction2(purchaseData) : null;
        } catch (JSONException e) {
            transaction = null;
            MRGSLog.d("MRGSBilling Couldn't parse transaction while error purchase.");
        }
        String productId = transaction != null ? transaction.getProductId3() : null;
        MRGSBillingProduct mrgsBillingProduct = getProduct(productId);

        if (mrgsBillingProduct == null) {
            if (!StringUtils.isNotEmpty(productId)) {
                productId = "unknown";
            }
            mrgsBillingProduct = new BillingProduct(productId);
        }

        onPurchaseFailed(MRGSBillingError.huawei(errorCode, message),
                mrgsBillingProduct, transaction, null);
    }

    private void handlePurchaseIntentResult(MRGSBillingProduct product,
                                            Activity activity,
                                            PurchaseIntentResult result) {
        // Only a status carrying a resolution continues, by starting HuaweiBillingProxyActivity
        // with the status wrapped in StatusFix; a null result, a null status or a status without
        // resolution each fail the purchase with code 1 and its own message.
        if (result == null) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                    "result is null."), product, null, null);
            return;
        }

        Status status = result.getStatus();
        if (status == null) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                    "status is null."), product, null, null);
            return;
        }

        if (status.hasResolution()) {
            HuaweiBillingProxyActivity.start(activity, new StatusFix(status));
        } else {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                    "resolution intent is null."), product, null, null);
        }
    }

    private void onPurchaseIntentFailed(MRGSBillingProduct product, Exception e) {
        MRGSLog.d("MRGSBilling createPurchaseIntent, onFiled: " + e);
        // Fails with code 1 and the exception message, which may be null.
        onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                e.getMessage()), product, null, null);
    }

    private void proceedPurchase(@NonNull PurchaseResultInfo purchaseResultInfo) {
        HuaweiTransaction2 transaction;

        try {
            // A parse failure fails the purchase with code 3 against a stub "unknown" product,
            // since no product id is available.
            transaction = new HuaweiTransaction2(purchaseResultInfo);
        } catch (JSONException e) {
            MRGSLog.d("MRGSBilling proceedPurchase failed: " + e);
            BillingProduct product = new BillingProduct("unknown");
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(3, "" + e),
                    product, null, null);
            return;
        }

        // The looked-up product may be null; each branch below substitutes a stub product or an
        // unknownProduct error for that case.
        HuaweiBillingProduct product = getProduct(transaction.getProductId3());

        // State 0 delivers the purchase, 3 and Integer.MIN_VALUE cancel it, and any other state
        // fails with code 0, e.g. state 1 gives the message "proceedPurchase state: 1".
        switch (transaction.getRawPurchaseState()) {
            case 0:
                deliverPurchase(product, transaction);
                break;
            case 3:
            case Integer.MIN_VALUE:
                cancelPurchase(product, transaction);
                break;
            default:
                reportError(MRGSBillingError.MRGSBillingError(0, "proceedPurchase state: " +
                        transaction.getRawPurchaseState()), product, transaction);
                break;
        }
    }

    private void onConsumeResult(final HuaweiBillingProduct product, HuaweiTransaction2 transaction,
                                 ValidationResultV2 validation, ConsumeOwnedPurchaseResult result) {
        // Success is reported only when the status is Status.SUCCESS; otherwise the return code
        // and message are mapped into a Huawei error and the validation result is passed along.
        if (result.getStatus() == Status.SUCCESS) {
            onPurchaseSuccess(product, transaction, validation);
        } else {
            onPurchaseFailed(MRGSBillingError.huawei(result.getReturnCode(), result.getErrMsg()),
                    product, transaction, validation);
        }
    }

    private void onConsumeFailed(HuaweiBillingProduct product, HuaweiTransaction2 transaction,
                                 ValidationResultV2 validation, Exception e) {
        MRGSLog.d("MRGSBilling consumeOwnedPurchase failed: " + e);
        // Logs the consuming-failed metric and fails with code 1, keeping the validation result so
        // the failure is tied to it.
        MRGSError error = MRGSBillingError.MRGSBillingError(1,
                e.getMessage());
        BillingMetrics.logConsumingFailedEvent();
        onPurchaseFailed(error, product, transaction, validation);
    }

    /* Listeners */

    private void consumeOwnedPurchase(HuaweiTransaction2 transaction,
                                      final HuaweiBillingProduct product, final ValidationResultV2 validation) {
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        // Consumption is keyed by the purchase token; both listeners receive the product,
        // transaction and validation so the outcome can be reported against them.
        req.setPurchaseToken(transaction.getPurchaseToken4());

        iapClient.consumeOwnedPurchase(req)
                .addOnSuccessListener(new ConsumeOwnedPurchaseSuccessListener(this, product, transaction, validation))
                .addOnFailureListener(new ConsumeOwnedPurchaseFailureListener(this, product, transaction, validation));
    }

    /* Listeners */

    private void launchPurchaseIntent(MRGSBillingProduct product, String devPayload,
                                      Activity activity) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(product.getSku());
        // ProductTypes maps "cons" to 0, "noncons" to 1, "subs" to 2 and anything else to -1.
        req.setPriceType(ProductTypes.typeToCode(product.getType()));

        if (StringUtils.isNotEmpty(devPayload)) {
            req.setDeveloperPayload(devPayload);
        }

        // The purchasing metric is logged before the intent request, so it counts attempts whether
        // or not the intent succeeds.
        BillingMetrics.logPurchasingEvent();
        iapClient.createPurchaseIntent(req)
                .addOnSuccessListener(new PurchaseIntentSuccessListener(this, product, activity))
                .addOnFailureListener(new PurchaseIntentFailureListener(this, product));
    }

    private void deliverPurchase(HuaweiBillingProduct product, @NonNull HuaweiTransaction2 purchaseResult) {
        // A null product fails with an unknownProduct error against a stub named after the
        // transaction's product id instead of being tracked.
        if (product == null) {
            String productId = purchaseResult.getProductId3();
            BillingProduct productStub = new BillingProduct(productId);
            MRGSError error = MRGSBillingError.unknownProduct(productId);
            onPurchaseFailed(error, productStub, purchaseResult, null);
        } else {
            reportTransaction(product, purchaseResult);
        }
    }

    private void reportTransaction(@NonNull HuaweiBillingProduct product,
                                   @NonNull HuaweiTransaction2 transaction) {
        // The receipt is a JSON object with the purchase signature and the raw in-app purchase
        // data.
        String receiptJson = MRGSJson.stringWithMap(new MRGSMap()
                .addObject("signature", transaction.getInAppDataSignature2())
                .addObject("data", transaction.getPurchaseResult().getInAppPurchaseData()));

        // getPriceMicros must hold a decimal integer string; otherwise parseLong throws
        // NumberFormatException and the purchase is not tracked.
        long priceMicros = Long.parseLong(product.getPriceMicros());
        String priceCurrency = product.getCurrency();

        PurchaseBuilder purchaseRequest = new PurchaseBuilder(false);

        // An exact price is sent only with positive micros and a currency, e.g. 1990000 micros in
        // USD becomes setPrice(1.99, "USD"); otherwise the localized price string is used.
        if (priceMicros > 0 && !StringUtils.isEmpty(priceCurrency)) {
            purchaseRequest.setPrice(priceMicros * 1e-6, priceCurrency);
        } else {
            purchaseRequest.setLocalizedPrice(product.getPrice());
        }

        purchaseRequest.setDescription(product.getDescription())
                .setTitle(product.getTitle())
                .setSku(product.getSku())
                .setReceipt(receiptJson)
                .setTransactionId(transaction.getOrderId())
                .setDeveloperPayload(transaction.getDeveloperPayload())
                .setBillingSystem("huawei");

        if (envReadyResult != null && StringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
            purchaseRequest.setCarrierId(envReadyResult.getCarrierId());
        }

        final String userId;
        // Consumables first use the user saved from the payload for this SKU, then the current
        // user, then ""; other types skip the payload lookup.
        if (product.getType().equals("cons")) {
            userId = payloadStorage3.retrieveUserFromPayload(product.getSku())
                .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        } else {
            userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        }

        purchaseRequest.setUserId(userId);
        purchaseRequest.setProductType(product.getType());
        purchaseRequest.setAnalyticsData(product.getSku(), transaction.getOrderId(), product.getType(), priceMicros, priceCurrency);

        MRGSTransferManager.trackPurchase(purchaseRequest);
    }

    private void cancelPurchase(MRGSBillingProduct product, @NonNull HuaweiTransaction2 transaction) {
        // Falls back to a stub product named after the transaction's product id so the
        // cancellation is always reported against a product.
        if (product == null) {
            product = new BillingProduct(transaction.getProductId3());
        }

        onPurchaseCanceled(product, transaction);
    }

    private void reportError(@NonNull MRGSError error, MRGSBillingProduct product, @NonNull HuaweiTransaction2 transaction) {
        // Same stub fallback as cancelPurchase, reporting the failure without validation data.
        if (product == null) {
            product = new BillingProduct(transaction.getProductId3());
        }
        onPurchaseFailed(error, product, transaction, null);
    }

    private void runWhenConnected(Runnable runnable) {
        // Runs the task on the main thread when connected; otherwise queues it and starts a check
        // unless one is already under way.
        if (isConnected()) {
            ExecutorUtils.runOnMainThread(runnable);
            return;
        }
        pendingTasks.add(runnable);
        connectToService();
    }

    /* Classes */

    private final class RestoreTransactionsCallback implements Collector.ResultCallback<List<HuaweiBillingProduct>> {

        @NonNull
        final Set<? extends Pair2> productIds;

        RestoreTransactionsCallback(@NonNull Set<? extends Pair2> productIds) {
            this.productIds = productIds;
        }

        @Override
        public void onFailed(@NonNull MRGSError error) {
            onProductsLoadFailed(error);
        }

        @Override
        public void onSuccess(@NonNull List<HuaweiBillingProduct> products) {
            Set<String> productIdSet = new HashSet<>();
            for (HuaweiBillingProduct product : products) {
                productIdSet.add(product.getSku());
            }
            List<String> missingProducts = new LinkedList<>();
            for (Pair2 pair : productIds) {
                if (!productIdSet.contains(pair.first)) {
                    // pair.first is cast to String, so each requested id must be a String key.
                    missingProducts.add((String) pair.first);
                }
            }
            onProductsLoaded(products, missingProducts);
        }
    }

    /**
     * Converts each owned purchase into a HuaweiTransaction2, skipping and logging any that fail
     * to parse.
     */
    private final class QueryProductsCallback implements Collector.ResultCallback<List<PurchaseResultInfo>> {

        @NonNull
        final List<HuaweiTransaction2> transactions;

        QueryProductsCallback(@NonNull List<HuaweiTransaction2> txs) {
            transactions = txs;
        }

        @Override
        public void onSuccess(@NonNull List<PurchaseResultInfo> orders) {
            for (PurchaseResultInfo order : orders) {
                try {
                    transactions.add(new HuaweiTransaction2(order));
                } catch (JSONException e) {
                    MRGSLog.d("MRGSBilling restore transaction error: " + e);
                }
            }
            onRestoreTransactions(transactions);
        }

        @Override
        public void onFailed(@NonNull MRGSError error) {
            MRGSLog.d("MRGSBilling restoreTransaction error, cause: " + error.getErrorText());
            // A failed query still ends the restore by passing on the list as it stands, so
            // onRestoreTransactions is reached on both outcomes.
            onRestoreTransactions(transactions);
        }
    }
}
