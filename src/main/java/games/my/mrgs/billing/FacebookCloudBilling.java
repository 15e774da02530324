/*
 * Implements MRGS billing on the Facebook cloud-gaming in-app purchase library: it loads the
 * catalog, runs purchases, restores owned purchases and reports results to the registered
 * delegate. Every operation first goes through whenBillingReady, which queues callers behind a
 * single InAppPurchaseLibrary.onReady check. Bought and restored purchases both go through
 * handlePurchaseResult, which either reuses a stored validation record or sends purchase info to
 * the server. The server answer comes back through requestSuccess or requestFail, and the purchase
 * is then refetched, consumed if needed, recorded and reported. The restoring flag and
 * restoreQueue are shared with RestoreCallback, and success and failure notifications drain the
 * queue to signal that a restore is complete.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import app.brarotor.IntegrationChecker;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.JsonBillingProduct2;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.Purchase2;
import games.my.mrgs.billing.internal.TransactionRecord;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.PurchaseBuilders;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import storage.ExecutorUtils;
import storage.StringUtils;
import users.FindResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

final class FacebookCloudBilling extends MRGSBilling implements OnPurchaseValidationListener {

    private static final String TAG = "f";

    /**
     * Facebook error code that onPurchaseResponse treats as a user cancellation. It routes to
     * onPurchaseCanceled instead of the failure path.
     */
    private static final int CANCELED_ERROR_CODE = 2581004;

    private final Context context;
    /**
     * Empty until setDelegate is called. Every notify method checks for presence, so events raised
     * before a delegate is set are dropped.
     */
    @NonNull
    private FindResult<MRGSBillingDelegate> delegate = FindResult.empty();
    /**
     * Loaded catalog keyed by SKU, filled by addProduct from ProductsCallback. The objects are
     * mutable: handlePurchaseResult writes the latest transaction id, raw purchase and token into
     * them.
     */
    private final Map<String, JsonBillingProduct2> products = new ConcurrentHashMap<>();

    /**
     * Purchases found by a restore. Its size works as a countdown, because advanceRestoreQueue
     * removes one entry per success or failure notification and ends the restore when the queue is
     * empty.
     */
    final ConcurrentLinkedQueue<Purchase2> restoreQueue = new ConcurrentLinkedQueue<>();

    /**
     * True from restoreTransaction until the queue drains or the restore fails, and it blocks
     * overlapping restores. It is volatile because RestoreCallback and the library callbacks
     * update it from other call paths.
     */
    volatile boolean restoring;
    /**
     * When set, each delivered product list triggers restoreTransaction.
     */
    private boolean autoRestore;

    /**
     * Latest request given to startPurchase. requestFail takes its product id when the server
     * answer carries no SKU.
     */
    private FindResult<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingPurchaseRequest = FindResult.empty();
    /**
     * Result built by handlePurchaseResult before validation is sent. buildPurchaseResult reuses
     * its transaction and payload when the payment ids match.
     */
    private FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> pendingPurchaseResult = FindResult.empty();

    /**
     * Callbacks waiting for the onReady check in flight. Access is guarded by synchronizing on the
     * list itself.
     */
    private final List<BiConsumer<Boolean, String>> availableCallbacks = new ArrayList<>();
    /**
     * Set while an onReady request is outstanding, so concurrent callers only enqueue and do not
     * start another check.
     */
    private volatile boolean availabilityChecking = false;
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /**
     * Holds validation data per transaction id and user, so that a repeat of a stored non-cons
     * purchase is reported without another server round trip. currentServerTime is passed in as
     * its time source.
     */
    private final TransactionStorage transactionStorage = new TransactionStorage(
            FacebookCloudBilling::currentServerTime
    );

    /**
     * SKUs whose purchase info was sent but whose validation answer has not arrived.
     * sendPurchaseInfo skips a listed SKU so it is not sent twice. requestSuccess and requestFail
     * remove the SKU, or clear the whole list when the SKU is unknown.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<>());

    FacebookCloudBilling(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void autoRestoreTransactions(boolean auto) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (auto ? "enabled" : "disabled"));
        autoRestore = auto;
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();
        // Delegates to the two-argument overload with an empty payload.
        buyItem(productId, "");
    }

    @Override
    public String getBillingName() {
        return "facebook-cloud";
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list, so changes to it do not touch the product map.
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        FindResult<JsonBillingProduct2> result = findProduct(sku);
        return result.orElse(null);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Answers true without asking the service. The callback overload performs the real onReady
        // check.
        return true;
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Override
    public void requestFail(int errorCode, String errorMessage, String sku, @Nullable MRGSMap extra) {
        // The server answer may lack a SKU. In that case the pending purchase request supplies it.
        if (sku == null && pendingPurchaseRequest.isPresent()) sku = pendingPurchaseRequest.get().getProductId();
        FindResult<JsonBillingProduct2> result = findProduct(sku);
        // A known SKU frees only its own pending entry. An unknown SKU cannot be matched, so the
        // whole list is cleared and sendPurchaseInfo's duplicate check will not hold back later
        // purchases.
        if (result.isPresent()) {
            pendingSkus.remove(sku);
        } else {
            pendingSkus.clear();
        }
        reportPurchaseError(
                MRGSBillingError.MRGSBillingError(errorCode, errorMessage),
                result.isPresent() ? result.get() : null
        );
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        IntegrationChecker.getModule(BillingDiagnostic.class).loadProducts();

        // An empty request is rejected with error code 3 before any service call.
        if (productsRequest.isEmpty()) {
            BankProductsResponse response = BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")
            );
            dispatchProductsError(response);
            return;
        }

        // Products are fetched only after the ready check, through onProductsAvailable.
        whenBillingReady(context, (available, error) ->
                onProductsAvailable(productsRequest, available, error)
        );
    }

    /**
     * Validation listener callback, reached after sendPurchaseInfo's data was accepted by the
     * server.
     */
    @Override
    public void requestSuccess(@NonNull ValidationResultV2 answer, @NonNull MRGSMap extra) {
        MRGSLog.d(TAG + " requestSuccess answer: " + answer.getMessage());
        final String productId = answer.getProductId();
        FindResult<JsonBillingProduct2> result = findProduct(productId);
        JsonBillingProduct2 product = result.orElse(null);

        // The validated SKU is not in the catalog. The pending list is cleared and a failure is
        // reported with a placeholder product built from the id.
        if (product == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    3, "Unknown sku: " + productId
            );
            pendingSkus.clear();
            reportPurchaseError(error, new BillingProduct(productId));
            return;
        }
        pendingSkus.remove(productId);
        // Validation is done. The purchase is refetched in the background to see whether it still
        // needs consuming before success is reported.
        fetchPurchasesAsync(product, answer);
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        IntegrationChecker.getModule(BillingDiagnostic.class).restoreTransactions();

        // Restored purchases are typed and matched against loaded products, so restore waits for a
        // catalog. With autoRestore enabled, the next product load calls this again.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (restoring) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // Set before the asynchronous check, so a second call made during the check returns early.
        restoring = true;
        isBillingAvailable(context, available ->
                onRestoreServiceChecked(available)
        );
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null stores an empty result, which silences all delegate notifications.
        this.delegate = FindResult.ofNullable(delegate);
    }

    @NonNull
    public static FacebookCloudBilling createInstance() {
        // Builds the billing object with the application context held by MRGService.
        return new FacebookCloudBilling(MRGService.getAppContext());
    }

    @Override
    public void buyItem(String productId, @Nullable String userPayload) {
        MRGSLog.function();
        // A null SKU fails at once with code 3 and no product, before any request is recorded.
        if (productId == null) {
            reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(3, "Sku can not be null"),
                    null
            );
            return;
        }
        // Wraps the SKU and payload in a request so both overloads share the checks in
        // startPurchase.
        startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, userPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        // A null request is reported as a failure with code 3 and does not reach startPurchase.
        if (purchaseRequest == null) {
            reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(
                            3,
                            "MRGSBankPurchaseRequest can not be null"
                    ),
                    null
            );
            return;
        }
        startPurchase(purchaseRequest);
    }

    /**
     * Fetches the catalog with InAppPurchaseLibrary.getCatalog and turns each entry into a
     * JsonBillingProduct2 tagged with the type requested for its SKU. collect stores the callback
     * that both response handlers use, so it must run before any response arrives.
     */
    static final class ProductCollector implements Collector<List<JsonBillingProduct2>> {

        private static final String TAG = "MRGSFacebookCloudBilling.ProductCollector";

        private final Context context;
        private ResultCallback<List<JsonBillingProduct2>> resultCallback;

        private final List<JsonBillingProduct2> products;
        /**
         * Maps each requested SKU to its type, built from the request pairs (first is the SKU,
         * second is the type). A duplicate SKU keeps the type that appears last.
         */
        private final Map<String, String> productTypes = new TreeMap<>();

        public ProductCollector(@NonNull Context context, @NonNull MRGSBillingEntities.MRGSBankProductsRequest request) {
            this.context = context;
            this.products = new ArrayList<>(request.getItems().size());

            for (Pair<String, String> item : request.getItems()) {
                productTypes.put(item.first, item.second);
            }
        }

        @Override
        public void collect(@NonNull ResultCallback<List<JsonBillingProduct2>> listener) {
            // Stored before the fetch because onCatalogResponse and onCatalogError report through
            // it.
            resultCallback = listener;
            fetchCatalog();
        }

        void fetchCatalog() {
            InAppPurchaseLibrary.getCatalog(context, this::onCatalogResponse);
        }

        private void onCatalogResponse(@NonNull GraphResponse response) {
            FacebookRequestError error = response.getError();
            // A Graph error fails the whole collection. Otherwise the array is parsed and
            // delivered.
            if (error != null) {
                onCatalogError(error);
            } else {
                JSONArray jskuDetailsArray = response.getJSONArray();
                deliverProducts(jskuDetailsArray);
            }
        }

        private void onCatalogError(@NonNull FacebookRequestError error) {
            MRGSLog.error(TAG + " error loading skuDetails. Response message: " + error);
            // The Facebook error code and message are carried into an MRGS error, which
            // ProductsCallback forwards as a products error.
            resultCallback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
        }

        private void parseProducts(@NonNull JSONArray jskuDetailsArray) {
            // Entries that fail to parse are logged and skipped, so one bad entry does not lose
            // the rest. A catalog SKU that was not requested gets a null type from the map.
            for (int i = 0; i < jskuDetailsArray.length(); i++) {
                try {
                    BillingProduct product = JsonBillingProduct2.of(jskuDetailsArray.getJSONObject(i));
                    product.setType(productTypes.get(product.getSku()));
                    ((List) products).add(product);
                } catch (Throwable t) {
                    MRGSLog.error(TAG + " error parse skuDetails: " + t);
                }
            }
        }

        private void deliverProducts(@Nullable JSONArray jskuDetailsArray) {
            // A missing array still succeeds, with an empty list. ProductsCallback then marks
            // every requested SKU invalid.
            if (jskuDetailsArray != null) {
                parseProducts(jskuDetailsArray);
            }
            resultCallback.onSuccess(products);
        }
    }

    /**
     * Time supplier for TransactionStorage: the MRGService server time, cast to long.
     */
    private static Long currentServerTime() {
        return (long) MRGService.getInstance().getServerTime();
    }

    /**
     * Fetches the purchases the library reports for the user and gives each one the type of its
     * loaded product. restore uses this collector with RestoreCallback.
     */
    static final class OwnedPurchasesCollector implements Collector<List<Purchase2>> {

        private static final String TAG = "MRGSFacebookCloudBilling.OwnedPurchasesCollector";

        @NonNull
        private final Context context;
        private ResultCallback<List<Purchase2>> resultCallback;
        @NonNull
        private final Map<String, JsonBillingProduct2> products;

        public OwnedPurchasesCollector(@NonNull Context context,
                                       @NonNull Map<String, JsonBillingProduct2> products) {
            this.context = context;
            this.products = products;
        }

        @Override
        public void collect(@NonNull ResultCallback<List<Purchase2>> listener) {
            // Stored before the fetch because both response handlers report through it.
            this.resultCallback = listener;
            fetchOwnedPurchases();
        }

        private void fetchOwnedPurchases() {
            InAppPurchaseLibrary.getPurchases(context, this::onOwnedPurchasesResponse);
        }

        private void onOwnedPurchasesResponse(@NonNull GraphResponse response) {
            FacebookRequestError error = response.getError();
            if (error != null) {
                onOwnedPurchasesError(error);
            } else {
                JSONArray jPurchaseArray = response.getJSONArray();
                deliverOwnedPurchases(jPurchaseArray);
            }
        }

        private void onOwnedPurchasesError(@NonNull FacebookRequestError error) {
            MRGSLog.error(TAG + " error loading transactions. Response message: " + error);
            resultCallback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
        }

        private void deliverOwnedPurchases(@Nullable JSONArray jPurchaseArray) {
            // A missing array succeeds with an empty list, and RestoreCallback then ends the
            // restore at once.
            if (jPurchaseArray != null) {
                List<Purchase2> purchases = parseOwnedPurchases(jPurchaseArray);
                resultCallback.onSuccess(purchases);
            } else {
                resultCallback.onSuccess(new ArrayList<>());
            }
        }

        @NonNull
        private List<Purchase2> parseOwnedPurchases(@NonNull JSONArray jPurchaseArray) {
            List<Purchase2> purchases = new ArrayList<>();
            // When a purchase's SKU is not in the map, products.get returns null, the getType call
            // throws, and the catch logs and drops that purchase. Entries that fail to parse are
            // dropped the same way.
            for (int i = 0; i < jPurchaseArray.length(); i++) {
                try {
                    Purchase2 purchase = Purchase2.fromJson(jPurchaseArray.getJSONObject(i));
                    purchase.setType(products.get(purchase.getSku()).getType());
                    purchases.add(purchase);
                } catch (Throwable t) {
                    MRGSLog.error(TAG + " error parse skuDetails: " + t);
                }
            }
            return purchases;
        }
    }

    void dispatchProductsReceived(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        // Runs the delegate call through ExecutorUtils.execute. Every dispatch method here follows
        // the same pattern.
        ExecutorUtils.execute(() -> notifyProductsReceived(response));
    }

    private void notifyProductsReceived(@Nullable MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsResponse(response);
        }
        // Auto restore runs after the delegate hears about the products, because
        // restoreTransaction returns early while the map is empty.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    void dispatchProductsError(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        ExecutorUtils.execute(() -> notifyProductsError(response));
    }

    private void notifyProductsError(@Nullable MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsError(response);
        }
    }

    private void dispatchPurchaseSuccess(@NonNull FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        // An empty result notifies nobody and does not advance the restore queue.
        if (result.isPresent()) {
            final MRGSBillingEntities.MRGSBankPurchaseResult res = result.get();
            ExecutorUtils.execute(() -> notifyPurchaseSuccess(res));
        }
    }

    private void notifyPurchaseSuccess(@Nullable MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveSuccessfulPurchase(result);
        }
        // A success counts one step toward restore completion.
        advanceRestoreQueue();
    }

    private void dispatchPurchaseFailed(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        ExecutorUtils.execute(() -> notifyPurchaseFailed(result));
    }

    private void notifyPurchaseFailed(@Nullable MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveFailedPurchase(result);
        }
        // A failure also counts toward restore completion, so a restore with failing items still
        // finishes.
        advanceRestoreQueue();
    }

    private void dispatchPurchaseCancelled(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        ExecutorUtils.execute(() -> notifyPurchaseCancelled(result));
    }

    /**
     * A cancellation does not advance the restore queue.
     */
    private void notifyPurchaseCancelled(@Nullable MRGSBillingEntities.MRGSBankPurchaseResult answer) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveCancelledPurchase(answer);
        }
    }

    final void dispatchRestoreCompleted() {
        ExecutorUtils.execute(this::notifyRestoreCompleted);
    }

    private void notifyRestoreCompleted() {
        if (delegate.isPresent()) {
            delegate.get().onTransactionsRestoreCompleted();
        }
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        // With a null callback no check is made at all.
        if (callback != null) {
            whenBillingReady(context, (available, error) -> notifyAvailable(callback, available, error));
        }
    }

    /**
     * Queues the callback and calls InAppPurchaseLibrary.onReady only when no check is in flight.
     * One response then serves every queued caller. For example, buyItem and requestProductsInfo
     * called together cause a single onReady call, and both callbacks get its answer.
     */
    private void whenBillingReady(@NonNull Context context, BiConsumer<Boolean, String> callback) {
        if (callback != null) {
            synchronized (availableCallbacks) {
                availableCallbacks.add(callback);
            }

            if (!availabilityChecking) {
                availabilityChecking = true;
                InAppPurchaseLibrary.onReady(
                        context,
                        this::onBillingAvailableResponse
                );
            }
        }
    }

    private void onBillingAvailableResponse(@NonNull GraphResponse response) {
        MRGSLog.d(TAG + " isBillingAvailable response: " + response);
        List<BiConsumer<Boolean, String>> callbacks;
        // The callbacks are copied, the list is cleared and the flag is reset under one lock. A
        // caller that enqueues after this point therefore starts a fresh check and is neither lost
        // nor run twice.
        synchronized (availableCallbacks) {
            callbacks = new ArrayList<>(availableCallbacks);
            availableCallbacks.clear();
            availabilityChecking = false;
        }
        boolean available;
        // An error means unavailable, with the response text as the error string. The failure is
        // also written to the pay log and sent, and any exception from that logging is only
        // logged.
        if (response.getError() != null) {
            available = false;
            for (BiConsumer<Boolean, String> cb : callbacks) {
                cb.accept(available, response.toString());
            }
            try {
                MRGSPayLog.log(
                        "isBillingAvailable",
                        "InAppPurchaseLibrary.onReady: " + response
                );
                MRGSPayLog.instance().sendToServer("InAppPurchaseLibrary");
            } catch (Throwable ignore) {
                MRGSLog.error(ignore.toString());
            }
        } else {
            JSONObject jResult = response.getJSONObject();
            // Ready only when the result is an empty JSON object. {} gives true; an object with
            // any field, or no object at all, gives false.
            available = jResult != null && jResult.length() == 0;
            for (BiConsumer<Boolean, String> cb : callbacks) {
                cb.accept(available, null);
            }
        }
    }

    @Override
    public void redeemPromoCode(String promoCode) {
    }

    /**
     * Sorts the library's purchase answer into three cases: cancellation, failure, or a purchase
     * to process. It also logs the matching metric event.
     */
    public void onPurchaseResponse(@NonNull JsonBillingProduct2 product, GraphResponse response) {
        MRGSLog.function();
        if (response == null) {
            MRGSLog.d(TAG + " Purchase response is null");
            reportPurchaseError(
                    MRGSBillingError.facebookError(
                            1,
                            "Purchase response is null"
                    ),
                    product
            );
        } else {
            final FacebookRequestError error = response.getError();
            if (error != null) {
                // This code is the only error treated as a cancellation. All other error codes
                // become purchase failures.
                if (error.getErrorCode() == CANCELED_ERROR_CODE) {
                    BillingMetrics.logCanceledEvent();
                    onPurchaseCanceled(product, error);
                } else {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + error);
                    BillingMetrics.logFailedEvent();
                    reportPurchaseError(
                            MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()),
                            product
                    );
                }
            } else {
                final JSONObject jPurchase = response.getJSONObject();
                if (jPurchase != null) {
                    BillingMetrics.logPurchasedEvent();
                    // A new purchase follows the same path as a restored one: handlePurchaseResult
                    // matches it to a product and starts validation.
                    restorePurchase(Purchase2.fromJson(jPurchase));
                } else {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null");
                    reportPurchaseError(
                            MRGSBillingError.facebookError(0, "purchase response is null"),
                            product
                    );
                }
            }
        }
    }

    /**
     * Builds the result for a bought or restored purchase. A stored record short-circuits
     * validation; otherwise the purchase is sent to the server.
     */
    private void handlePurchaseResult(@NonNull Purchase2 purchase) {
        MRGSLog.function();
        final String sku = purchase.getSku();
        FindResult<JsonBillingProduct2> result = findProduct(sku);
        if (result.isPresent()) {
            final JsonBillingProduct2 item = result.get();
            // These writes go into the shared catalog object. consumePurchase later reads
            // purchaseToken from it, so it must be set here before validation completes.
            item.transactionId = purchase.getPaymentId();
            item.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
            item.purchaseToken = purchase.getPurchaseToken();
            final String dataSignature = purchase.getSignedRequest();
            final String payload = purchase.getDeveloperPayload();
            logSignatureAndPayload(dataSignature, payload);

            final BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getPaymentId());
            transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            transaction.setSignature(dataSignature);
            transaction.setOriginalPurchaseTime(purchase.getPurchaseTime());

            FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> res = FindResult.of(new BankPurchaseResult(
                    item.getSku(),
                    item,
                    transaction,
                    payload
            ));
            final String originalTransactionId = transaction.getTransactionId();
            // Records are looked up by transaction id and current user. With no user, the empty
            // string is used.
            final String currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            final TransactionRecord record = transactionStorage.get(
                    originalTransactionId,
                    currentUserId
            );
            // Records are saved only after a validated non-cons purchase, so a restore of that
            // payment skips the server and consumption.
            if (record != null) {
                // transaction already stored: reuse its validation data
                BillingUtils.mergeTransactionData(transaction, new ValidationResultV2(record));
                dispatchPurchaseSuccess(res);
            } else {
                // Kept so that buildPurchaseResult can reuse this transaction and payload once the
                // server answers.
                pendingPurchaseResult = res;
                sendPurchaseInfo(item, purchase, payload);
            }
        } else {
            // getProductInfo repeats the lookup that just failed, so the reported error carries no
            // product.
            reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete failed, case product item is null"),
                    getProductInfo(sku)
            );
        }
    }

    @NonNull
    private FindResult<JsonBillingProduct2> findProduct(String sku) {
        MRGSLog.function();
        JsonBillingProduct2 item = null;
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return FindResult.ofNullable(item);
        }
        MRGSLog.d("getProductInfoInternal item is: " + item);
        return FindResult.empty();
    }

    private void onProductsAvailable(MRGSBillingEntities.MRGSBankProductsRequest request, Boolean available, String error) {
        // Unavailable service gives error code 1 with the service error text, or a default message
        // when there is none.
        if (!available) {
            final BankProductsResponse response = BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(1, error == null
                            ? "requestProductsInfoWithRequest failed, case service unavailable"
                            : error)
            );
            dispatchProductsError(response);
        } else {
            // The collector fetches the catalog and ProductsCallback stores the products and
            // reports them.
            new ProductCollector(context, request).collect(new ProductsCallback(this, request));
        }
    }

    private static void notifyAvailable(MRGSBillingAvailableCallback callback, Boolean available, String error) {
        // Only the availability flag reaches the callback; the error text is dropped.
        callback.onAvailable(available);
    }

    /**
     * Replaces any product with the same SKU, so a reload swaps in new objects.
     */
    void addProduct(@NonNull JsonBillingProduct2 item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    private void onRestoreServiceChecked(boolean available) {
        if (!available) {
            restoring = false;
            MRGSLog.d("restoreTransaction failed, case service unavailable");
        } else {
            // Cleared before collecting, so leftover entries from an earlier restore do not count
            // toward this one.
            restoreQueue.clear();
            new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products))
                    .collect(new RestoreCallback(this));
        }
    }

    /**
     * Shared entry point for restored purchases and freshly completed ones.
     */
    void restorePurchase(@NonNull Purchase2 purchase) {
        MRGSLog.function();
        handlePurchaseResult(purchase);
    }

    private void startPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        IntegrationChecker.getModule(BillingDiagnostic.class).buyProduct();
        // Recorded before any check, so requestFail can recover the SKU even when this request
        // fails.
        pendingPurchaseRequest = FindResult.of(request);
        Activity activity = MRGService.getInstance().getCurrentActivity();
        FindResult<JsonBillingProduct2> productResult = findProduct(request.getProductId());

        // The checks run in order: SKU known, activity present, user known, payload size. The
        // first one that fails reports an error and stops.
        if (!productResult.isPresent()) {
            reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(
                            3,
                            "Invalid SKU: " + request.getProductId()
                    ),
                    new BillingProduct(request.getProductId())
            );
            return;
        }

        final JsonBillingProduct2 product = productResult.get();

        if (activity == null) {
            reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"),
                    product
            );
            return;
        }

        // A purchase needs a known current user. Error code 2 marks this case.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(2, "[MRGS] BuyItem: current user is unknown! Payment is not available!"),
                    product
            );
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);

        //max length for the developer payload is 255 bytes.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            // The limit counts bytes in the default charset, not characters. For example, 256
            // ASCII characters are rejected and 255 pass, and multi-byte characters count for more
            // than one.
            reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"),
                    product
            );
            return;
        }

        // Stored per SKU, so cancellation and failure results can return the payload, and
        // sendPurchaseInfo can read a user from it for cons products.
        payloadStorage.putPayload(request.getProductId(), developerPayload);
        // start from check service available
        whenBillingReady(context,
                (billingAvailable, error) -> onPurchaseAvailable(product, request, billingAvailable, error));
    }

    private void fetchPurchasesAsync(@NonNull JsonBillingProduct2 product,
                                     @NonNull ValidationResultV2 validationResult) {
        MRGSLog.function();
        // Runs fetchPurchases off the calling thread through ThreadUtils.
        ThreadUtils.invokeInBackground(() -> fetchPurchases(product, validationResult));
    }

    private void fetchPurchases(@NonNull JsonBillingProduct2 product,
                                ValidationResultV2 validationResult) {
        InAppPurchaseLibrary.getPurchases(context, response ->
                onPurchasesFetched(product, validationResult, response)
        );
    }

    private void onPurchasesFetched(JsonBillingProduct2 product,
                                    ValidationResultV2 validationResult,
                                    @Nullable GraphResponse response) {
        // A null response is reported as a failure with code 1.
        if (response == null) {
            reportPurchaseError(
                    MRGSBillingError.facebookError(
                            1,
                            "InAppPurchaseLibrary.consumePurchase, failed: response is null"
                    ),
                    product
            );
            return;
        }
        final FacebookRequestError error = response.getError();
        if (error != null) {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
            reportPurchaseError(
                    MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()),
                    product
            );
        } else {
            final JSONArray jPurchaseArray = response.getJSONArray();
            // No array means there are no purchases to match, which is reported as a failure.
            if (jPurchaseArray == null) {
                reportPurchaseError(
                        MRGSBillingError.facebookError(
                                1,
                                "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"
                        ),
                        product
                );
            } else {
                Purchase2 purchase = null;
                // Picks the first purchase with the validated SKU and skips entries that fail to
                // parse. For example, entries for SKUs a, b, b with product b select the first b.
                for (int i = 0; i < jPurchaseArray.length(); i++) {
                    try {
                        Purchase2 candidate = Purchase2.fromJson(jPurchaseArray.getJSONObject(i));
                        if (product.getSku().equals(candidate.getSku())) {
                            purchase = candidate;
                            break;
                        }
                    } catch (Throwable t) {
                        MRGSLog.d(TAG + " couldn't parse unconsumed purchase: " + t);
                    }
                }
                if (purchase == null) {
                    reportPurchaseError(
                            MRGSBillingError.facebookError(
                                    1,
                                    "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"
                            ),
                            product
                    );
                } else if (!purchase.isConsumed()) {
                    // An unconsumed purchase is consumed first, and success is reported from
                    // onPurchaseConsumed.
                    consumePurchaseAsync(product, purchase, validationResult);
                } else {
                    // The purchase is already consumed. A record is saved for non-cons types so a
                    // later restore of this payment reuses the validation, and then success is
                    // reported.
                    if (!product.type.equals("cons")) {
                        transactionStorage.save(
                                new TransactionRecord(
                                        purchase.getPaymentId(),
                                        MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""),
                                        validationResult.getOriginalJson()
                                )
                        );
                    }
                    // The pending result lets the transaction built in handlePurchaseResult be
                    // reused when its payment id matches.
                    dispatchPurchaseSuccess(FindResult.ofNullable(
                            buildPurchaseResult(product, validationResult, purchase, pendingPurchaseResult)
                    ));
                }
            }
        }
    }

    private void consumePurchaseAsync(@NonNull JsonBillingProduct2 product,
                                      @NonNull Purchase2 purchase,
                                      @NonNull ValidationResultV2 validationResult) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> consumePurchase(product, purchase, validationResult));
    }

    private void consumePurchase(JsonBillingProduct2 product,
                                 Purchase2 purchase,
                                 ValidationResultV2 validationResult) {
        // Uses the token that handlePurchaseResult stored on the product, not one from the freshly
        // fetched purchase.
        InAppPurchaseLibrary.consumePurchase(
                context,
                product.purchaseToken,
                response -> onPurchaseConsumed(product, purchase, validationResult, response)
        );
    }

    private void onPurchaseConsumed(JsonBillingProduct2 product,
                                    Purchase2 purchase,
                                    ValidationResultV2 validationResult,
                                    @Nullable GraphResponse response) {
        if (response == null) {
            reportPurchaseError(
                    MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.consumePurchase, failed: response is null"),
                    product
            );
        } else {
            FacebookRequestError error = response.getError();
            if (error != null) {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                reportPurchaseError(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), product);
            } else {
                // Same record-then-report step as the already-consumed branch of
                // onPurchasesFetched.
                if (!product.type.equals("cons")) {
                    transactionStorage.save(
                            new TransactionRecord(
                                    purchase.getPaymentId(),
                                    MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""),
                                    validationResult.getOriginalJson()
                            )
                    );
                }
                dispatchPurchaseSuccess(FindResult.ofNullable(
                        buildPurchaseResult(product, validationResult, purchase, pendingPurchaseResult)
                ));
            }
        }
    }

    /**
     * Reuses the pending transaction when it is a BankTransaction for the same payment id;
     * otherwise it builds one from the purchase. Either way the validation data is merged in. For
     * example, pending id A and purchase id B give a fresh transaction that carries the purchase's
     * own payload.
     */
    @NonNull
    private BankPurchaseResult buildPurchaseResult(@NonNull MRGSBillingProduct product,
                                                   @NonNull ValidationResultV2 validationResult,
                                                   @NonNull Purchase2 purchase,
                                                   @NonNull FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> pendingResultFound) {
        final String skuProduct = product.getSku();
        final MRGSBillingEntities.MRGSBankTransaction tx = pendingResultFound.isPresent() ? pendingResultFound.get().getTransaction() : null;
        final BankTransaction bankTransaction;
        final String developerPayload;
        if (!(tx instanceof BankTransaction) || !tx.getTransactionId().equals(purchase.getPaymentId())) {
            developerPayload = purchase.getDeveloperPayload();
            bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(purchase.getPaymentId());
            bankTransaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            bankTransaction.setSignature(purchase.getSignedRequest());
            bankTransaction.setOriginalPurchaseTime(purchase.getPurchaseTime());
        } else {
            developerPayload = pendingResultFound.get().getDeveloperPayload();
            bankTransaction = (BankTransaction) tx;
        }
        BillingUtils.mergeTransactionData(bankTransaction, validationResult);
        return new BankPurchaseResult(
                skuProduct,
                product,
                bankTransaction,
                developerPayload
        );
    }

    /**
     * Sends the purchase details for server validation unless the SKU is already pending. The
     * answer arrives later through requestSuccess or requestFail.
     */
    private void sendPurchaseInfo(@NonNull JsonBillingProduct2 product,
                                  @NonNull Purchase2 purchase,
                                  String developerPayload) {
        if (!pendingSkus.contains(product.getSku())) {
            final PurchaseBuilders.PurchaseBuilder builder = new PurchaseBuilders.PurchaseBuilder(false);
            final String stringPrice = purchase.getPrice();
            // The price is sent only when present. For example, "4.99" is parsed to 4.99 and
            // paired with the purchase currency.
            if (StringUtils.isNotEmpty(stringPrice)) {
                builder.setPrice(Double.parseDouble(stringPrice), purchase.getCurrency());
            }
            builder
                    .setDescription(product.getDescription())
                    .setTitle(product.getTitle())
                    .setSku(product.getSku())
                    .setSignature(purchase.getSignedRequest())
                    .setTransactionId(purchase.getPaymentId())
                    .setDeveloperPayload(developerPayload)
                    .setBillingName(getBillingName());

            // For cons products the user comes from the payload stored for the SKU, then from the
            // current user, then the empty string. Other types use the current user.
            if (product.type.equals("cons")) {
                builder.setUserId(
                        payloadStorage.retrieveUserFromPayload(purchase.getSku())
                                .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))
                );
            } else {
                builder.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }
            builder.setType(product.getType());
            MRGSLog.vp("billing params2Send = " + builder.build());
            // The SKU is marked pending before sending, so a repeat for this SKU is skipped until
            // the answer arrives.
            pendingSkus.add(purchase.getSku());
            MRGSTransferManager.send(builder.build());
            MRGSLog.d("Product info was send");
        }
    }

    private void onPurchaseAvailable(JsonBillingProduct2 product,
                                     MRGSBillingEntities.MRGSBankPurchaseRequest pendingRequest,
                                     Boolean available,
                                     String error) {
        // Unavailable service fails the purchase with code 1 and the service text, or a default
        // message when there is none.
        if (!available) {
            restoring = false;
            reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(1, error == null ? "buyItem failed, case service unavailable" : error),
                    product
            );
        } else {
            final String sku = product.getSku();
            final String developerPayload = pendingRequest.getDeveloperPayload().orElse(null);
            // The purchasing metric is logged before the library call. onPurchaseCompleted
            // forwards the answer to onPurchaseResponse.
            BillingMetrics.logPurchasingEvent();
            InAppPurchaseLibrary.purchase(
                    context,
                    sku,
                    developerPayload,
                    response -> onPurchaseCompleted(product, response)
            );
        }
    }

    private void onPurchaseCompleted(JsonBillingProduct2 product, @Nullable GraphResponse response) {
        MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, onCompleted");
        onPurchaseResponse(product, response);
    }

    /**
     * Reports a cancellation through onReceiveCancelledPurchase. The result carries the library
     * error code and the SKU's stored payload, or the empty string when none is stored.
     */
    private void onPurchaseCanceled(@NonNull JsonBillingProduct2 product,
                                    @NonNull FacebookRequestError error) {
        MRGSLog.function();
        final MRGSError mrgsError = MRGSBillingError.facebookError(
                error.getErrorCode(),
                "User canceled purchase"
        );
        final MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(
                product.getSku(),
                product,
                mrgsError,
                payloadStorage.getPayload(product.getSku()).orElse("")
        );
        dispatchPurchaseCancelled(result);
    }

    private void logSignatureAndPayload(final String dataSignature, final String payload) {
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + payload);
    }

    /**
     * Every failure path ends here. The error is written to the pay log and sent, then a failed
     * result is dispatched with a transaction from PurchaseTransactionFactory and the stored
     * payload, or the empty string. A null product gives an empty SKU.
     */
    private void reportPurchaseError(@NonNull MRGSError error, @Nullable MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        final String sku = product != null ? product.getSku() : "";
        final MRGSBillingEntities.MRGSBankTransaction transaction = PurchaseTransactionFactory.create(product);
        final FindResult<String> developerPayload = payloadStorage.getPayload(product != null ? product.getSku() : null);
        dispatchPurchaseFailed(new BankPurchaseResult(
                sku,
                product,
                transaction,
                error,
                developerPayload.orElse("")));
    }

    /**
     * Does nothing outside a restore. Each call removes one entry, and the call that empties the
     * queue clears restoring and reports completion. For example, three restored purchases need
     * three success or failure notifications, and the third one ends the restore.
     */
    private void advanceRestoreQueue() {
        if (restoring) {
            restoreQueue.poll();
            if (restoreQueue.isEmpty()) {
                restoring = false;
                dispatchRestoreCompleted();
            }
        }
    }
}
