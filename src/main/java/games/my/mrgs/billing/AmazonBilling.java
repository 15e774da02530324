/*
 * Connects the Amazon Appstore in-app purchasing SDK to the MRGS billing interface: it loads and
 * caches product data, starts purchases, restores past receipts, and hands each outcome to the
 * registered delegate through the executor. A successful SDK purchase is checked against the game
 * server with a BankCheckReceipt request, unless a stored record for that transaction and user
 * already exists. The server's answer returns through requestSuccess or requestFail, which fulfil
 * the receipt or report a failure. Several maps share state across these paths: loadedProducts
 * feeds every SKU lookup, pendingPurchases links SDK request ids to products, pendingVerifications
 * holds receipts awaiting a server answer, and pendingReceipts tracks a restore until every
 * receipt has an outcome. Products must be loaded before buying or restoring, because both paths
 * look the SKU up in that cache.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.PurchaseResponseKt;
import games.my.mrgs.billing.internal.TransactionRecord;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.optional.Consumer;

import storage.ExecutorUtils;
import storage.PreferenceStorage;
import storage.StringUtils;
import users.FindResult;

import app.brarotor.IntegrationChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Serves as the SDK's PurchasingListener for product, purchase and purchase-update callbacks, and
 * as the validation listener that receives the server's verdict on each receipt.
 */
final class AmazonBilling extends MRGSBilling implements PurchasingListener, OnPurchaseValidationListener {
    private static final String logTagPrefix = "AmazonBilling ";
    private static final String logTag = "a";
    /**
     * Preferences file that maps each receipt id to the user id that was current when the purchase
     * succeeded; an entry is removed once the server answers for that receipt.
     */
    private static final String receiptPreferencesName = "amazon.receipt.preferences";
    private static final String subscriptionsUrl = "https://www.amazon.com/yourmembershipsandsubscriptions";
    /**
     * Cached product data is reused for 5 minutes (300000 ms) after the last successful fetch; see
     * requestProductData.
     */
    private static final long productCacheTimeoutMillis = TimeUnit.MINUTES.toMillis(5);

    /**
     * When true, every products response delivered through notifyProductsResponse also starts
     * restoreTransaction.
     */
    private boolean autoRestore;
    /**
     * Stays empty until setDelegate; every notify method checks presence, so results produced
     * without a delegate are dropped.
     */
    private FindResult<MRGSBillingDelegate> delegateHolder = FindResult.empty();

    /**
     * Set only when a product response succeeds; while it is zero, the freshness test in
     * requestProductData fails.
     */
    private long lastProductsFetchTime = 0;
    @NonNull
    private final Map<String, MRGSBillingProduct> loadedProducts = new ConcurrentHashMap<>();
    @NonNull
    private final Map<String, ReceiptInfo> pendingReceipts = new ConcurrentHashMap<>();
    @NonNull
    private final Map<RequestId, MRGSBillingProduct> pendingPurchases = new ConcurrentHashMap<>();
    /**
     * Set from the license callback and sent to the server with every verification request.
     */
    private boolean sandboxMode = false;
    /**
     * Volatile because the flag is set and read from SDK callbacks, from executor tasks and from
     * the background restore work.
     */
    private volatile boolean restoreInProgress;

    private final PayloadStorage payloadStorage = new PayloadStorage();
    /**
     * Holds server-validated non-consumable results by transaction id and user; its clock is the
     * MRGS server time cast to long.
     */
    private final TransactionStorage transactionStorage = new TransactionStorage(() -> (long) MRGService.getInstance().getServerTime());
    /**
     * Receipts whose server check is in flight, keyed by receipt id; requestSuccess fails any
     * receipt that has no entry here.
     */
    private final Map<String, ReceiptInfo> pendingVerifications = Collections.synchronizedMap(new HashMap<>());

    @NonNull
    public static AmazonBilling create() throws ClassNotFoundException {
        return new AmazonBilling(MRGService.getAppContext());
    }

    /**
     * Class.forName makes creation throw ClassNotFoundException when the Amazon SDK is absent. SDK
     * setup then runs on the main thread, the only thread where the SDK takes a listener.
     */
    private AmazonBilling(@NonNull Context context) throws ClassNotFoundException {
        Class.forName("com.amazon.device.drm.LicensingService");
        ExecutorUtils.post(() -> initialize(context));
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d(logTag + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        this.autoRestore = autoRestore;
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        // A null payload skips the 255-byte check in startPurchase.
        buyItem(sku, null);
    }

    @Override
    public void buyItem(String sku, String payload) {
        MRGSLog.function();
        // A null SKU fails before any request is built; with no product, the failure result
        // carries an empty product id.
        if (sku == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
        } else {
            startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, payload));
        }
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        startPurchase(request);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void redeemPromoCode(String code) {
        /* unsupported method */
    }

    @Override
    public String getBillingName() {
        return "amazon";
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a copy, so later cache updates don't change the list the caller holds.
        return new ArrayList<>(loadedProducts.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        // A null, empty or uncached SKU yields null, and callers treat that as an unknown product.
        return sku == null || sku.length() == 0 || !loadedProducts.containsKey(sku) ? null : loadedProducts.get(sku);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            // Only checks that the SDK classes are on the classpath, not that a store is
            // reachable.
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        switch (productDataResponse.getRequestStatus()) {
            case SUCCESSFUL:
                final Map<String, Product> productData = productDataResponse.getProductData();
                // Each product is converted and cached, so a later purchase or restore can find it
                // by SKU.
                final List<MRGSBillingProduct> productList = new ArrayList<>(productData.size());
                for (Product product : productData.values()) {
                    final BillingProduct billingProduct = toBillingProduct(product);
                    productList.add(billingProduct);
                    cacheProduct(billingProduct);
                }
                // A null unavailable-SKU set from the SDK is reported as an empty set of invalid
                // SKUs.
                final Set<String> invalid = productDataResponse.getUnavailableSkus() != null
                        ? productDataResponse.getUnavailableSkus() : new HashSet<>();
                // Stamped after the products are cached, so the freshness check in
                // requestProductData always sees a filled cache.
                lastProductsFetchTime = System.currentTimeMillis();
                dispatchProductsResponse(BankProductsResponse.newInstance(productList, invalid));
                break;
            default:
                // Any status other than SUCCESSFUL is reported with its ordinal in the text; the
                // cache and timestamp stay unchanged.
                dispatchProductsError(BankProductsResponse
                        .newInstance(MRGSBillingError.MRGSBillingError(3,
                                "Amazon just return failed status: " + productDataResponse.getRequestStatus().ordinal())));
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            handlePurchaseSuccess(purchaseResponse);
        } else {
            handlePurchaseFailure(purchaseResponse);
        }
        // Removal comes after handling because handlePurchaseFailure looks the product up in
        // pendingPurchases by this request id.
        pendingPurchases.remove(purchaseResponse.getRequestId());
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // Passed on to restoreReceipts, so the restore can be ended there when no receipt reaches
        // the server.
        final Consumer<String> purchaseUpdatesCallback = (consumer) -> finishRestore(consumer);
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // A failed update request ends the restore at once and logs the status ordinal.
            purchaseUpdatesCallback.accept("restoreTransaction failed: status - " + response.getRequestStatus().ordinal());
            return;
        }
        for (Receipt receipt : response.getReceipts()) {
            // Canceled receipts are only logged; they are never verified or reported to the
            // delegate.
            if (receipt.isCanceled()) {
                MRGSLog.d(logTag + " canceled purchase: " + receipt.getSku()
                        + " transactionId: " + receipt.getReceiptId()
                        + " purchase date: " + receipt.getPurchaseDate()
                        + " cancelData: " + receipt.getCancelDate());
                continue;
            }
            // Keyed by receipt id, so a receipt that appears twice is kept once.
            pendingReceipts.put(receipt.getReceiptId(), new ReceiptInfo(receipt, response.getUserData()));
        }
        // If every receipt was canceled or none came back, the restore finishes now; otherwise
        // verification runs off the listener thread.
        if (pendingReceipts.isEmpty()) {
            purchaseUpdatesCallback.accept("restoreTransaction receipts list is empty");
        } else {
            ThreadUtils.invokeInBackground(() -> restoreReceipts(purchaseUpdatesCallback));
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        Log.w(logTagPrefix, "PurchasingListener.onUserDataResponse not implemented");
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        // Opens the store's memberships and subscriptions web page through a VIEW intent and lets
        // the system pick the handler.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(subscriptionsUrl));
        activity.startActivity(intent);
    }

    @Override
    public void requestFail(int requestId, String errorText, String productId, MRGSMap params) {
        MRGSPayLog.log(logTagPrefix, "request fail for item: " + productId);

        Object value = null;
        // Params may be null here; the receipt id is then unknown and no per-receipt state is
        // cleared.
        if (params != null) {
            value = params.getFromPath("POST", "transactionId");
        }
        final String receiptId = value != null ? value.toString() : null;

        // Clears all per-receipt state so the receipt can be sent for verification again later; no
        // fulfilment is reported to the SDK on this path.
        if (receiptId != null) {
            removeReceiptUser(receiptId);
            pendingReceipts.remove(receiptId);
            pendingVerifications.remove(receiptId);
        }

        MRGSPayLog.instance().sendToServer(errorText);
        // Only BillingProduct instances are ever cached (see onProductDataResponse), so this cast
        // holds for any product found.
        BillingProduct product = (BillingProduct) getProductInfo(productId);
        if (product != null) {
            // Sets the id on the shared cached instance, which getLoadedProducts also exposes.
            product.transactionId = receiptId;
        }
        failPurchase(MRGSBillingError.MRGSBillingError(requestId, errorText), product);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        // A null or empty request is answered with an error and no SDK call.
        if (request == null || request.isEmpty()) {
            dispatchProductsError(BankProductsResponse
                    .newInstance(MRGSBillingError
                            .MRGSBillingError(3,
                                    "productsRequest with empty products")));
            return;
        }
        final Set<String> skuSet = new HashSet<>();
        // Only the first element of each pair, the SKU, is used; duplicate SKUs collapse in the
        // set.
        for (Pair<String, String> stringBooleanPair2 : request.getItems()) {
            skuSet.add(stringBooleanPair2.first);
        }
        requestProductData(skuSet);
    }

    @Override
    public void requestSuccess(@NonNull ValidationResultV2 validationResult, @NonNull MRGSMap params) {
        final String productId = validationResult.getProductId();
        MRGSPayLog.log(logTagPrefix, "request success for item: " + productId);
        // On success the pay log is cleared; requestFail sends it to the server instead.
        MRGSPayLog.instance().clear();
        // Reads the receipt id from the same POST/transactionId path that verifyPurchaseOnServer
        // writes.
        Object value = params.getFromPath("POST", "transactionId");
        final String receiptId = value != null ? value.toString() : null;
        // Without a receipt id nothing can be matched, so the failure leaves stored state
        // untouched.
        if (receiptId == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3,
                    "Unknown receiptId"), getProductInfo(productId));
            return;
        }

        // Receipt state is cleared before the verification lookup, so even a receipt that fails
        // below no longer holds a running restore open.
        removeReceiptUser(receiptId);
        pendingReceipts.remove(receiptId);
        ReceiptInfo receiptInfo = pendingVerifications.remove(receiptId);
        // Entries are only added in verifyPurchaseOnServer, so a missing entry means the answer
        // can't be matched; the receipt is reported failed and not fulfilled.
        if (receiptInfo == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3,
                    "couldn't find purchase info."), getProductInfo(productId));
            return;
        }
        // Fulfilment is reported to the SDK only after the server accepts the receipt.
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
        BillingProduct product = (BillingProduct) getProductInfo(productId);
        // Fresh (not cached) answers for every type except "cons" are stored;
        // handlePurchaseSuccess later finds them by transaction id and user and skips the server.
        if (!validationResult.isCache() && product != null && !product.getType().equals("cons")) {
            final String transactionId = receiptInfo.receiptId;
            // With no current user, the record is stored under an empty user id.
            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            JSONObject json = validationResult.getOriginalJson();
            transactionStorage.save(new TransactionRecord(transactionId, userId, json));
        }
        // The payload stored by startPurchase under the product id, or empty if none.
        final String developerPayload = payloadStorage.getPayload(productId).orElse("");
        final BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(receiptInfo.receiptId);
        transaction.setRawPurchaseResult(receiptInfo.receipt.toJSON().toString());
        final Date purchaseDate = receiptInfo.receipt.getPurchaseDate();
        // A receipt without a purchase date yields an original purchase time of 0.
        transaction.setOriginalPurchaseTime(purchaseDate != null ? purchaseDate.getTime() : 0);
        // Server-side fields from the validation result are merged into the transaction built from
        // the receipt.
        BillingUtils.mergeTransactionData(transaction, validationResult);
        postPurchaseResult(FindResult.ofNullable(new BankPurchaseResult(productId, product, transaction, developerPayload)));
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        final BillingDiagnostic diagnostic = IntegrationChecker.getModule(BillingDiagnostic.class);
        diagnostic.restoreTransactions();

        // restoreReceipts resolves each receipt through loadedProducts, so with an empty cache
        // nothing is requested and no completion callback fires.
        if (loadedProducts.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        // Prevents overlapping restores; the flag is cleared by finishRestore or
        // finishRestoreIfDone.
        if (restoreInProgress) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        restoreInProgress = true;
        // Drops entries left over from an earlier restore before new receipts arrive.
        pendingReceipts.clear();
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // A null delegate empties the holder, silencing all later callbacks.
        delegateHolder = FindResult.ofNullable(delegate);
    }

    private void initialize(Context context) {
        try {
            // Registers this object for all SDK callbacks; without it no response methods here are
            // ever called.
            PurchasingService.registerListener(context, this);
            Activity activity = MRGService.getInstance().getCurrentActivity();
            // Tells the SDK about the current activity only when one exists at initialization
            // time.
            if (activity != null) PurchaseResponseKt.notifyActivityVisibleImpl(activity);
            LicensingService.verifyLicense(context, this::applyLicenseResponse);
        } catch (Exception exp) {
            MRGSLog.error("Couldn't initialize MRGSAmazonBilling.", exp);
        }
    }

    private void applyLicenseResponse(LicenseResponse licenseResponse) {
        MRGSLog.d("AmazonBilling#verifyLicense - " + licenseResponse.toString());
        String appstoreSDKMode = LicensingService.getAppstoreSDKMode();
        // Sandbox mode is on only when the SDK mode name equals SANDBOX; a null mode gives false.
        sandboxMode = AppstoreSDKModes.SANDBOX.name().equals(appstoreSDKMode);
    }

    private void dispatchProductsResponse(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response) {
        // Delegate callbacks are posted to the executor instead of being called on the listener
        // thread.
        ExecutorUtils.execute(() -> notifyProductsResponse(response));
    }

    private void notifyProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegateHolder.isPresent()) {
            delegateHolder.get().onReceiveProductsResponse(response);
        }
        // Every successful products response, cached or fresh, starts a restore when enabled; the
        // guard in restoreTransaction stops overlapping runs.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    private void dispatchProductsError(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response) {
        ExecutorUtils.execute(() -> notifyProductsError(response));
    }

    private void notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegateHolder.isPresent()) {
            delegateHolder.get().onReceiveProductsError(response);
        }
    }

    private void startPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        final BillingDiagnostic diagnostic = IntegrationChecker.getModule(BillingDiagnostic.class);
        diagnostic.buyProduct();

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        // An uncached SKU fails first, with a placeholder product that carries just that id,
        // before the activity and user checks run.
        MRGSBillingProduct product = getProductInfo(request.getProductId());
        if (product == null) {
            failPurchase(MRGSBillingError
                    .MRGSBillingError(3,
                            "Invalid SKU: " + request.getProductId()), new BillingProduct(request.getProductId()));
            return;
        }

        if (activity == null) {
            failPurchase(MRGSBillingError
                    .MRGSBillingError(1,
                            "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        // A current user is required, because that user is recorded as the buyer of the receipt
        // once the purchase succeeds.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            failPurchase(MRGSBillingError.unknownUser(), product);
            return;
        }

        String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the default charset (UTF-8 on Android): 100 Cyrillic letters
        // take 200 bytes and pass, while 130 take 260 bytes and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            failPurchase(MRGSBillingError
                    .MRGSBillingError(1,
                            "[MRGS] BuyItem: developerPayload length " + "exceeded (MAX 255)"), product);
            return;
        }
        // Stored under the product id before the request, so the success and failure paths can
        // read it back by SKU.
        payloadStorage.putPayload(request.getProductId(), developerPayload);
        BillingMetrics.logPurchasingEvent();
        RequestId requestId = PurchasingService.purchase(product.getSku());
        // Recorded so handlePurchaseFailure can name the product; onPurchaseResponse removes it.
        pendingPurchases.put(requestId, product);
    }

    private void handlePurchaseSuccess(@NonNull PurchaseResponse purchaseResponse) {
        MRGSLog.function();

        // The buyer is saved before the SKU check, so a later restore can credit this receipt to
        // this user.
        saveReceiptUser(purchaseResponse.getReceipt());

        final String sku = purchaseResponse.getReceipt().getSku();
        BillingProduct product = (BillingProduct) getProductInfo(sku);
        // An uncached SKU fails with a null product; the receipt is neither verified nor fulfilled
        // here.
        if (product == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3,
                    "[Billing] MRGSPurchaseItem not found by sku: "
                            + purchaseResponse.getReceipt().getSku()), null);
        } else {
            final String developerPayload = payloadStorage.getPayload(sku).orElse("");
            final BankTransaction transaction = BankTransaction.fromPurchase(purchaseResponse);
            // Writes the transaction data onto the shared cached product.
            product.transactionId = transaction.getTransactionId();
            product.rawPurchaseInfo = transaction.getRawPurchaseResult();

            String transactionId = transaction.getTransactionId();
            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            TransactionRecord transactionRecord = transactionStorage.get(transactionId, userId);
            // A stored record means the server already validated this transaction for this user,
            // so the result is posted at once and the server is not asked again.
            if (transactionRecord != null) {
                BillingUtils.mergeTransactionData(transaction, new ValidationResultV2(transactionRecord));
                postPurchaseResult(FindResult.of(new BankPurchaseResult(sku, product, transaction, developerPayload)));
            } else {
                ReceiptInfo info = new ReceiptInfo(purchaseResponse.getReceipt(), purchaseResponse.getUserData());
                verifyPurchaseOnServer(product, info, userId, developerPayload);
            }
        }
    }

    private void postPurchaseResult(@NonNull FindResult<MRGSBillingEntities.MRGSBankPurchaseResult> resultHolder) {
        // An empty holder posts nothing.
        if (!resultHolder.isPresent()) return;
        MRGSBillingEntities.MRGSBankPurchaseResult result = resultHolder.get();
        ExecutorUtils.execute(() -> notifyPurchaseSuccess(result));
    }

    private void notifyPurchaseSuccess(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegateHolder.isPresent()) {
            delegateHolder.get().onReceiveSuccessfulPurchase(result);
        }
        // A success can complete a running restore once pendingReceipts has emptied.
        finishRestoreIfDone();
    }

    private void handlePurchaseFailure(@NonNull PurchaseResponse purchaseResponse) {
        // Null when the request id is not in pendingPurchases; the failure is then reported
        // without a product.
        MRGSBillingProduct product = pendingPurchases.get(purchaseResponse.getRequestId());
        MRGSError error;
        // Each listed status gets its own message; any other status falls to the generic one.
        switch (purchaseResponse.getRequestStatus()) {
            case ALREADY_PURCHASED:
                error = MRGSBillingError
                        .MRGSBillingError(1, "[Billing] " + "Already purchased");
                break;
            case INVALID_SKU:
                error = MRGSBillingError
                        .MRGSBillingError(3, "[Billing] Invalid sku");
                break;
            case NOT_SUPPORTED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Not supported");
                break;
            case FAILED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Failed");
                break;
            default:
                error = MRGSBillingError
                        .MRGSBillingError(3, "[Billing] Unknown error");
        }

        failPurchase(error, product);
    }

    private void dispatchPurchaseFailure(MRGSBillingEntities.MRGSBankPurchaseResult failedResult) {
        ExecutorUtils.execute(() -> notifyPurchaseFailure(failedResult));
    }

    private void notifyPurchaseFailure(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegateHolder.isPresent()) {
            delegateHolder.get().onReceiveFailedPurchase(result);
        }
        // Failures count toward a running restore just as successes do.
        finishRestoreIfDone();
    }

    private void finishRestore(String errorMessage) {
        // A null or empty message, as sent by restoreReceipts, is not logged.
        if (StringUtils.isNotEmpty(errorMessage)) {
            MRGSLog.d(errorMessage);
        }
        // Unlike finishRestoreIfDone, this ends the restore and reports completion even when
        // receipts remain.
        pendingReceipts.clear();
        restoreInProgress = false;
        dispatchRestoreCompleted();
    }

    private void restoreReceipts(Consumer<String> purchaseUpdatesCallback) {
        // Iterates a snapshot so the loop can remove entries from the live map.
        List<ReceiptInfo> pendingReceipts = new ArrayList<>(this.pendingReceipts.values());
        boolean verificationStarted = false;
        for (ReceiptInfo receiptInfo : pendingReceipts) {
            String productId = receiptInfo.sku;
            BillingProduct product = (BillingProduct) getProductInfo(productId);
            // An uncached SKU fails with a placeholder product that carries the receipt id and raw
            // receipt JSON; removing the receipt keeps it from holding the restore open.
            if (product == null) {
                String errorText = "Couldn't find product in cache: " + productId + " for receipt: " + receiptInfo.receipt.getReceiptId();
                MRGSLog.d(logTag + " restoreTransaction error: " + errorText);
                this.pendingReceipts.remove(receiptInfo.receiptId);
                MRGSError error = MRGSBillingError.MRGSBillingError(3, errorText);
                product = new BillingProduct(productId);
                product.transactionId = receiptInfo.receiptId;
                product.rawPurchaseInfo = receiptInfo.receipt.toJSON().toString();
                failPurchase(error, product);
                continue;
            }
            // The stored buyer wins over the current user: a receipt bought by user A and restored
            // while B is logged in is verified for A.
            String userId = getReceiptUser(receiptInfo.receipt);
            if (StringUtils.isEmpty(userId)) {
                userId = MRGSUsers.getInstance().getCurrentUserId();
            }
            // With neither a stored nor a current user, the receipt fails and is dropped from the
            // restore.
            if (StringUtils.isEmpty(userId)) {
                MRGSLog.d(logTag + "Couldn't restore purchase, cause: userId cannot be null or empty.");
                this.pendingReceipts.remove(receiptInfo.receiptId);
                MRGSError error = MRGSBillingError
                        .MRGSBillingError(2,
                                "Couldn't restore purchase, cause: userId cannot be null or empty.");
                product.transactionId = receiptInfo.receiptId;
                product.rawPurchaseInfo = receiptInfo.receipt.toJSON().toString();
                failPurchase(error, product);
                continue;
            }
            final String developerPayload = payloadStorage.getPayload(productId).orElse("");
            verifyPurchaseOnServer(product, receiptInfo, userId, developerPayload);
            verificationStarted = true;
        }
        // If no receipt reached the server, no answer will come back to empty the map, so the
        // restore is finished here with no message.
        if (!verificationStarted) {
            purchaseUpdatesCallback.accept(null);
        }
    }

    private void dispatchRestoreCompleted() {
        ExecutorUtils.execute(this::notifyRestoreCompleted);
    }

    private void notifyRestoreCompleted() {
        if (delegateHolder.isPresent()) delegateHolder.get().onTransactionsRestoreCompleted();
    }

    private void finishRestoreIfDone() {
        // Completes only during a restore and only once every receipt has an outcome.
        if (restoreInProgress && pendingReceipts.isEmpty()) {
            restoreInProgress = false;
            dispatchRestoreCompleted();
        }
    }

    private void verifyPurchaseOnServer(@NonNull BillingProduct product, @NonNull ReceiptInfo receiptInfo,
                                        @NonNull String userId, String developerPayload) {
        // A receipt already awaiting an answer is not sent again; its entry stays until
        // requestSuccess or requestFail removes it.
        if (!pendingVerifications.containsKey(receiptInfo.receiptId)) {
            pendingVerifications.put(receiptInfo.receiptId, receiptInfo);
        } else return;

        MRGSPayLog.log(logTagPrefix, "verify purchase on server");

        // Product details from the cache are sent so the server can match the receipt to the
        // product.
        MRGSMap productMap = new MRGSMap();
        productMap.put("localizedDescription", product.description);
        productMap.put("localizedTitle", product.title);
        productMap.put("price", product.price);
        productMap.put("productIdentifier", product.sku);
        productMap.put("type", product.type);

        MRGSMap params2Send = new MRGSMap();

        // GET part names the BankCheckReceipt action and carries the SKU.
        final MRGSMap dataMap = new MRGSMap();
        dataMap.put("action", "BankCheckReceipt");
        //noinspection HardCodedStringLiteral
        dataMap.put("sq", product.sku);
        params2Send.put("GET", dataMap);

        MRGSMap POST = new MRGSMap();
        //noinspection HardCodedStringLiteral
        POST.put("transactionIdentifier", product.sku);
        POST.put("transactionId", receiptInfo.receiptId);
        // The store account id from the SDK user data, kept apart from the game user id sent
        // below.
        POST.put("transactionUser", receiptInfo.userData.getUserId());
        POST.put("product", productMap);
        //noinspection HardCodedStringLiteral
        POST.put("platform", "Android");
        POST.put("billing", getBillingName());
        POST.put("userId", userId);
        POST.put("sandbox", sandboxMode);
        POST.put("developerPayload", developerPayload);

        params2Send.put("POST", POST);

        MRGSMap sendingParams = new MRGSMap();
        // Asks the transfer manager to send immediately and securely rather than queue the
        // request.
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        params2Send.put("SENDING_PARAMS", sendingParams);
        MRGSLog.vp("billing params2Send = " + params2Send);

        MRGSTransferManager.send(params2Send);
    }

    private void failPurchase(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        // A null product gives an empty product id in the result.
        String productIdentifier = "";
        if (product != null) {
            productIdentifier = product.getSku();
        }
        MRGSBillingEntities.MRGSBankTransaction transaction = PurchaseTransactionFactory.create(product);
        // The payload stored under the product's SKU, or empty when none exists.
        final FindResult<String> payCache = payloadStorage.getPayload(product != null ? product.getSku() : null);
        BankPurchaseResult result = new BankPurchaseResult(productIdentifier, product, transaction, error,
                payCache.orElse(""));
        dispatchPurchaseFailure(result);
    }

    @NonNull
    private BillingProduct toBillingProduct(@NonNull Product product) {
        BillingProduct billingProduct = new BillingProduct();
        billingProduct.sku = product.getSku();
        billingProduct.price = product.getPrice();
        billingProduct.title = product.getTitle();
        // The short type name decides in requestSuccess whether a validated result is stored.
        billingProduct.type = productTypeName(product.getProductType());
        billingProduct.description = product.getDescription();
        return billingProduct;
    }

    @NonNull
    private String productTypeName(@NonNull ProductType productType) {
        // "cons" is the only type whose validated result is never stored; SDK types not listed map
        // to "Unknown".
        switch (productType) {
            case CONSUMABLE:
                return "cons";
            case ENTITLED:
                return "noncons";
            case SUBSCRIPTION:
                return "subs";
            default:
                return "Unknown";
        }
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, final MRGSBillingAvailableCallback callback) {
        // Answers synchronously with the classpath check; a null callback gets nothing.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    private static Context getAppContext() {
        return MRGService.getAppContext();
    }

    private void requestProductData(@NonNull Set<String> skuSet) {
        final BillingDiagnostic diagnostic = IntegrationChecker.getModule(BillingDiagnostic.class);
        diagnostic.loadProducts();

        // The cache is reused only when it is filled, fresh and holds every requested SKU, and
        // then the whole cache is returned with no invalid SKUs: with {a,b,c} cached at T, a
        // request for {a,b} at T+4min gets a, b and c without an SDK call, while a request for
        // {a,d}, or any request at T+6min, goes to the SDK.
        if (!loadedProducts.isEmpty()) {
            if (System.currentTimeMillis() <= lastProductsFetchTime + productCacheTimeoutMillis) {
                boolean hasMissingProducts = false;
                for (String sku : skuSet) {
                    if (!loadedProducts.containsKey(sku)) {
                        hasMissingProducts = true;
                        break;
                    }
                }
                if (!hasMissingProducts) {
                    dispatchProductsResponse(BankProductsResponse.newInstance(new ArrayList<>(loadedProducts.values()), Collections.<String>emptyList()));
                    return;
                }
            }
        }
        PurchasingService.getProductData(skuSet);
    }

    private void cacheProduct(@NonNull MRGSBillingProduct product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
        // A product with a SKU already cached replaces the old entry.
        loadedProducts.put(product.getSku(), product);
        MRGSLog.d("size: " + loadedProducts.size());
    }

    private static void saveReceiptUser(Receipt receipt) {
        final SharedPreferences preferences = PreferenceStorage.getPreferences(receiptPreferencesName);
        final SharedPreferences.Editor editor = preferences.edit();
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        // The receipt id maps to the current user id; apply writes the change to disk in the
        // background.
        editor.putString(receipt.getReceiptId(), userId);
        editor.apply();
    }

    private static String getReceiptUser(Receipt receipt) {
        final SharedPreferences preferences = getAppContext().getSharedPreferences(receiptPreferencesName, Context.MODE_PRIVATE);
        // A missing entry returns an empty string, which makes restoreReceipts fall back to the
        // current user.
        return preferences.getString(receipt.getReceiptId(), "");
    }

    private static void removeReceiptUser(String receiptId) {
        final SharedPreferences preferences = PreferenceStorage.getPreferences(receiptPreferencesName);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove(receiptId);
        editor.apply();
    }

    /**
     * Pairs a receipt with the SDK user data it came with and copies its SKU and receipt id at
     * construction.
     */
    private static final class ReceiptInfo {
        final Receipt receipt;
        final UserData userData;
        final String sku;
        final String receiptId;

        ReceiptInfo(@NonNull Receipt receipt, @NonNull UserData userData) {
            this.receipt = receipt;
            this.userData = userData;
            this.sku = receipt.getSku();
            this.receiptId = receipt.getReceiptId();
        }
    }
}
