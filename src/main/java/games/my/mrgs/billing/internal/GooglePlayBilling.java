/*
 * Connects the SDK's billing layer to the Play Billing Library by wrapping one BillingClient. It
 * loads product details, launches purchase and subscription-replacement flows, and finishes
 * purchases by acknowledging or consuming them. Most entry points go through runWhenReady. That
 * method runs the work on the main thread once the client is connected; otherwise it queues the
 * work and starts one connection on a dedicated executor. onBillingSetupFinished then drains the
 * queue whether setup succeeded or not. Purchase results arrive in onPurchasesUpdated, which
 * passes them to the base class's dispatch methods. pendingChange keeps the last request whose
 * flow launched, so errors and cancellations that carry no purchases can still be tied to a
 * product. buildVerificationRequest turns a transaction into a JSON request for server-side
 * verification.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import appinfo.AppInfoHolder;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.safedk.android.utils.Logger;

import common.Checks;
import common.Defaults;
import common.TestDeviceChecker;

import consent.ConsentState;
import consent.Settings;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.AppInfo;
import games.my.mrgs.internal.SdkInitializer;
import games.my.mrgs.internal.api.ApiRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Consumer;

import helpers.PurchaseSearch;
import helpers.Strings;
import helpers.Threads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import results.SearchResult;

/**
 * Registers itself as both the purchase listener and the connection listener of the client it
 * builds, so purchase updates and connection results for this client always arrive back at this
 * instance.
 */
public final class GooglePlayBilling
        extends BaseBilling
        implements PurchasesUpdatedListener,
        BillingClientStateListener {

    /**
     * The single %s is filled with the calling activity's package name in openSubscriptionManager.
     */
    public static final String SUBSCRIPTIONS_URL =
            "https://play.google.com/store/account/subscriptions?package=%s";

    /**
     * Built once in the constructor; every query, flow launch, acknowledge and consume call in
     * this class goes through this client.
     */
    private final BillingClient billingClient;
    /**
     * A single thread, so startConnection calls run one after another and never on the caller's
     * thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Set only in the setup callback and cleared on disconnect; isBillingReady also requires the
     * client's own isReady, so a stale true here alone does not count as ready.
     */
    private boolean billingConnected;
    /**
     * Set to true before the connection is handed to the executor, so a second runWhenReady during
     * setup only queues its action instead of starting another connection.
     */
    private boolean billingConnecting;

    /**
     * Volatile because it is written in flow launches and read from purchase callbacks. Nothing in
     * this class resets it to null, so it keeps the most recent request whose billing flow
     * launched with OK.
     */
    private volatile PurchaseRequest<GoogleBillingProduct> pendingChange = null;

    /**
     * Holds work waiting for a connection; a concurrent queue because actions are added from
     * callers while the setup callback drains it.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();

    /**
     * Pending purchases are enabled for one-time products and prepaid plans, so PENDING states can
     * reach proceedPurchase; automatic reconnection is switched on in the client as well.
     */
    public GooglePlayBilling(@NonNull final Context context) {
        super("google");
        Checks.notNull(context, "Context cannot be null.");
        billingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases(PendingPurchasesParams
                        .newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
                .enableAutoServiceReconnection()
                .setListener(this)
                .build();
        // Goes through getCountryCode and runWhenReady, so this background call is usually what
        // triggers the first connection attempt.
        ThreadUtils.invokeInBackground(this::loadCountryCode);
    }

    /**
     * Uses only the first product id of a purchase; get(0) throws IndexOutOfBoundsException if the
     * purchase lists no products.
     */
    private static String getFirstProductId(com.android.billingclient.api.Purchase purchase) {
        return purchase.getProducts().get(0);
    }

    /**
     * Returns Unit.INSTANCE so it can be the body of the Kotlin-style function lambda that
     * PurchasePayloadFiller takes; it only copies the four values into the builder.
     */
    private static Unit fillPayloadBuilder(
            final UUID clientTransactionId, final String localId,
            final String sku, final String userId,
            final PurchasePayloadFiller.Builder meta
    ) {
        meta.setUuid(clientTransactionId);
        meta.setRequestId(localId);
        meta.setSku(sku);
        meta.setUserId(userId);
        return Unit.INSTANCE;
    }

    /**
     * With no purchases, one error goes to the product of pendingChange, or to a placeholder
     * "unknown" product if no flow has launched yet. With purchases, one error is dispatched per
     * purchase, so a list of two purchases gives two error callbacks.
     */
    private void notifyPurchaseError(
            final int code,
            final String description,
            final List<com.android.billingclient.api.Purchase> purchases
    ) {
        final MRGSError error = MRGSBillingError.google(code, description);
        if (purchases == null || purchases.isEmpty()) {
            MRGSBillingProduct changingProduct;
            if (pendingChange != null) {
                changingProduct = pendingChange.getProduct();
            } else {
                changingProduct = new BillingProduct("unknown");
            }
            dispatchPurchaseError(error, changingProduct, null, null);
        } else {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                final String sku = getFirstProductId(purchase);
                MRGSBillingProduct product = findProduct(sku);
                // A purchase whose first id is not among the loaded products still gets reported,
                // under a placeholder product carrying that id.
                if (product == null) {
                    product = new BillingProduct(sku);
                }
                final String userId;
                if (pendingChange != null) {
                    userId = pendingChange.getUserId();
                } else {
                    userId = null;
                }
                dispatchPurchaseError(error, product, new GoogleBillingTransaction(purchase, userId), null);
            }
        }
    }

    /**
     * Runs a three-step chain: query the owned subscriptions, find the one containing
     * replacementFor's sku, then launch a replacement flow using that purchase's token. Every
     * failure along the way is reported against replacementFor, not the new product.
     */
    private void changeSubscription(@NonNull final Activity from,
                                    @NonNull final PurchaseRequest<GoogleBillingProduct> what,
                                    @NonNull final GoogleBillingProduct replacementFor) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // runWhenReady delivers on the main thread, so the query is moved to a background
                // thread here.
                Threads.runInBackground(() -> queryOldPurchases(replacementFor, what, from));
            }

            private void queryOldPurchases(
                    final GoogleBillingProduct replacementFor,
                    final PurchaseRequest<GoogleBillingProduct> what,
                    final Activity from
            ) {
                final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams
                        .newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

                billingClient.queryPurchasesAsync(queryPurchasesParams,
                        (billingResult, purchases) ->
                                onOldPurchasesQueried(replacementFor, what, from, billingResult, purchases));
            }

            private void onOldPurchasesQueried(
                    final GoogleBillingProduct replacementFor,
                    final PurchaseRequest<GoogleBillingProduct> what,
                    final Activity from,
                    final BillingResult billingResult,
                    final List<com.android.billingclient.api.Purchase> purchaseList
            ) {
                // A non-OK query ends the chain; the response code is kept in the error and no
                // flow is launched.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    final MRGSError error = MRGSBillingError.google(billingResult.getResponseCode(),
                            "queryPurchases with error: " + billingResult);
                    dispatchPurchaseError(error, replacementFor, null, null);
                    return;
                }

                // Matches any owned subscription whose product list contains the old sku, not only
                // its first product id.
                final SearchResult<com.android.billingclient.api.Purchase> query =
                        PurchaseSearch.find(
                                purchaseList, replacementFor.getSku(),
                                (p, sku) -> p.getProducts().contains(sku)
                        );

                // No owned purchase for the old sku means there is no token to replace, so the
                // chain stops with error code 3.
                if (!query.isFound()) {
                    final MRGSError error = MRGSBillingError.MRGSBillingError(
                            3,
                            "queryPurchases cannot return purchase token for old subscription"
                    );
                    dispatchPurchaseError(error, replacementFor, null, null);
                    return;
                }

                final GoogleBillingProduct product = what.getProduct();
                final com.android.billingclient.api.Purchase oldPurchase = query.getPurchase();
                // Goes through runWhenReady again, so the flow launches on the main thread and
                // waits in the queue if the connection dropped during the query.
                runWhenReady(() -> launchFlow(product, oldPurchase, from, what, billingResult, replacementFor));
            }

            private void launchFlow(
                    final GoogleBillingProduct product,
                    final com.android.billingclient.api.Purchase oldPurchase,
                    final Activity from,
                    final PurchaseRequest<GoogleBillingProduct> what,
                    final BillingResult billingResult,
                    final GoogleBillingProduct replacementFor
            ) {
                final BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(product.getProductDetails());

                final String offerToken = product.getOfferToken();
                // The offer token is set only when non-empty; otherwise the builder gets the
                // product details alone.
                if (Strings.isNotEmpty(offerToken)) {
                    productDetailsParamsBuilder.setOfferToken(offerToken);
                }

                // The old purchase token tells the store which subscription is being replaced;
                // WITH_TIME_PRORATION is the replacement mode always used here.
                BillingFlowParams.SubscriptionUpdateParams updateParams =
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(oldPurchase.getPurchaseToken())
                                .setSubscriptionReplacementMode(BillingFlowParams.
                                        SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                                .build();

                final BillingFlowParams params =
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(
                                        Collections.singletonList(
                                                productDetailsParamsBuilder.build()
                                        )
                                )
                                .setSubscriptionUpdateParams(updateParams)
                                .build();

                final BillingResult billingFlowResult = billingClient.launchBillingFlow(from, params);
                // OK only means the purchase UI was shown; the actual result arrives later in
                // onPurchasesUpdated, which needs pendingChange and the saved payload.
                if (billingFlowResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    pendingChange = what;
                    final String localId = what.getLocalId();
                    final String sku = product.getSku();
                    final String userId = what.getUserId();
                    final String promoCode = what.getParams().getPromoCode();
                    // The payload is keyed by sku, and proceedPurchase and collectPurchases later
                    // read it back by a purchase's first product id.
                    getPayloadStorage().savePayload(sku, localId, userId, promoCode);
                } else {
                    final String msg = "launchBillingFlow with error: " + billingResult;
                    final MRGSError error = MRGSBillingError.google(
                            billingFlowResult.getResponseCode(), msg
                    );
                    dispatchPurchaseError(error, replacementFor, null, null);
                }
            }
        });
    }

    /**
     * The old subscription must already be among the loaded products; otherwise error code 3 is
     * reported against the new product and no query is made.
     */
    private void changeSubscriptionById(
            @NonNull final Activity from,
            @NonNull final PurchaseRequest<GoogleBillingProduct> what,
            @NonNull final String replacementForId
    ) {
        final GoogleBillingProduct replacementFor = (GoogleBillingProduct) findProduct(replacementForId);
        if (replacementFor == null) {
            final String description = "Couldn't change subscription, cause: " +
                    "old subscription ('" + replacementForId + "') wasn't loaded. " +
                    "Please load the product before to interact with it";
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    3, description
            );
            dispatchPurchaseError(error, what.getProduct(), null, null);
            return;
        }

        changeSubscription(from, what, replacementFor);
    }

    /**
     * A null callback is simply skipped; the reported value is re-read from isBillingReady at the
     * moment of the call.
     */
    private void notifyAvailability(MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingReady());
        }
    }

    /**
     * Moves the acknowledge step off the calling thread; the result comes back through
     * onAcknowledged.
     */
    private void scheduleAcknowledge(@NonNull final GoogleBillingProduct product,
                                     @NonNull final GoogleBillingTransaction transaction,
                                     @NonNull final ValidationResultV2 result) {
        Threads.runInBackground(() -> acknowledgePurchase(transaction, product, result));
    }

    /**
     * On a non-OK response the consuming-failed metric is logged and the error is dispatched with
     * the transaction and validation result attached.
     */
    private void onAcknowledged(final GoogleBillingProduct product,
                                final GoogleBillingTransaction transaction,
                                final ValidationResultV2 result,
                                final BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            scheduleConsume(product, transaction, result);
        } else {
            final String msg = "onAcknowledgePurchaseResponse with error: " + billingResult;
            final MRGSError error = MRGSBillingError.google(billingResult.getResponseCode(), msg);
            BillingMetrics.logConsumingFailedEvent();
            dispatchPurchaseError(error, product, transaction, result);
        }
    }

    /**
     * Any non-OK consume response is logged as a consuming failure and reported with the full
     * transaction and validation result.
     */
    private void onConsumed(final GoogleBillingProduct product,
                            final GoogleBillingTransaction transaction,
                            final ValidationResultV2 result,
                            final BillingResult billingResult,
                            final String token) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            scheduleConsume(product, transaction, result);
        } else {
            final String msg = "consumeAsync with error: " + billingResult;
            final MRGSError error = MRGSBillingError.google(billingResult.getResponseCode(), msg);
            BillingMetrics.logConsumingFailedEvent();
            dispatchPurchaseError(error, product, transaction, result);
        }
    }

    /**
     * Builds flow parameters from the product details, an optional offer token, and optional
     * account and profile ids, then launches the purchase UI on the given activity.
     */
    private void startPurchaseFlow(GoogleBillingProduct product,
                                   PurchaseRequest<GoogleBillingProduct> what,
                                   Activity from) {
        final BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product.getProductDetails());

        final String offerToken = product.getOfferToken();
        if (Strings.isNotEmpty(offerToken)) {
            productDetailsParamsBuilder.setOfferToken(offerToken);
        }

        final BillingFlowParams.Builder paramsBuilder =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                                Collections.singletonList(productDetailsParamsBuilder.build())
                        );

        final String localId = what.getLocalId();
        String obfuscatedAccountId = what.getParams().getObfuscatedAccountId();
        // If the caller gave no account id, one is derived from the request's local id; it is set
        // on the builder only if that result is non-empty.
        if (Strings.isEmpty(obfuscatedAccountId)) {
            obfuscatedAccountId = MRGSUtils.deriveAccountId(localId);
        }

        if (Strings.isNotEmpty(obfuscatedAccountId)) {
            paramsBuilder.setObfuscatedAccountId(obfuscatedAccountId);
        }

        // A null consent state is treated as consent everywhere in this method.
        final ConsentState state = Settings.getInstance().getConsentState();

        String obfuscatedProfileId = what.getParams().getObfuscatedProfileId();
        UUID clientTransactionId = null;
        final String clientUserId = what.getUserId();
        // A profile id is generated only when there is a user id, the caller gave no profile id,
        // and consent is either absent or both granted and enabled. The random UUID also serves as
        // the client transaction id.
        if (Strings.isNotEmpty(clientUserId) && Strings.isEmpty(obfuscatedProfileId)) {
            if (state == null || (state.isGranted() && state.isEnabled())) {
                clientTransactionId = UUID.randomUUID();
                obfuscatedProfileId = clientTransactionId.toString();
            }
        }

        // The profile id is set only together with an account id; a profile id with an empty
        // account id is dropped.
        if (Strings.isNotEmpty(obfuscatedAccountId)
                && Strings.isNotEmpty(obfuscatedProfileId)) {
            paramsBuilder.setObfuscatedProfileId(obfuscatedProfileId);
        }

        // The purchasing metric is logged before launch, so it counts attempts that fail to launch
        // as well.
        BillingMetrics.logPurchasingEvent();
        final BillingResult billingResult =
                billingClient.launchBillingFlow(from, paramsBuilder.build());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            pendingChange = what;

            final String productId = product.getSku();
            final String userId = what.getUserId();
            final String promoCode = what.getParams().getPromoCode();

            getPayloadStorage().savePayload(productId, localId, userId, promoCode);

            // This check needs only granted, not enabled. With consent granted but not enabled,
            // the payload filler still runs but clientTransactionId is null, because no UUID was
            // generated above.
            if (Strings.isNotEmpty(userId)) {
                if (state == null || state.isGranted()) {

                    // Copied into a final local because the lambda can only capture effectively
                    // final variables, and clientTransactionId is reassigned above.
                    UUID finalClientTransactionId = clientTransactionId;
                    runWhenReady(new PurchasePayloadFiller(
                            builder -> fillPayloadBuilder(finalClientTransactionId, localId, productId, userId, builder)
                    ));
                }
            }
        } else {
            // The error message prefers the debug message and falls back to the response code,
            // e.g. "launchBillingFlow with responseCode: 7" when the debug message is empty.
            String msg = billingResult.getDebugMessage();
            if (Strings.isNotEmpty(msg)) {
                msg = "launchBillingFlow with debugMessage: " + msg;
            } else {
                msg = "launchBillingFlow with responseCode: " + billingResult.getResponseCode();
            }
            final MRGSError purchaseError =
                    MRGSBillingError.google(billingResult.getResponseCode(), msg);
            dispatchPurchaseError(purchaseError, product, null, null);
        }
    }

    /**
     * An already acknowledged transaction skips the store call and goes straight to scheduling the
     * consume step.
     */
    private void acknowledgePurchase(final GoogleBillingTransaction transaction,
                                     final GoogleBillingProduct product,
                                     final ValidationResultV2 result) {
        if (transaction.isAcknowledged()) {
            scheduleConsume(product, transaction, result);
        } else {
            final AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(transaction.getPurchaseToken())
                    .build();

            billingClient.acknowledgePurchase(params, (billingResult) ->
                    onAcknowledged(product, transaction, result, billingResult));
        }
    }

    /**
     * Casts to the Google types; passing any other product or transaction type throws
     * ClassCastException.
     */
    @NonNull
    @Override
    public ApiRequest buildVerificationRequest(
            final @NonNull MRGSBillingProduct product,
            final @NonNull Transaction transaction
    ) throws Exception {
        return buildVerificationRequest(
                (GoogleBillingProduct) product, (GoogleBillingTransaction) transaction
        );
    }

    /**
     * Gathers product, device, user, app and transaction fields into one JSON body, then posts it
     * to the URL the SDK resolver returns for this app id.
     */
    @NonNull
    public ApiRequest buildVerificationRequest(final @NonNull GoogleBillingProduct product,
                                               final @NonNull GoogleBillingTransaction transaction)
            throws JSONException {
        // Product parameters
        final JSONArray productParams = new JSONArray();
        // One entry per product id on the transaction; ids that are not loaded get only a
        // productId field, with no title or price.
        for (final String productId : transaction.getProductIds()) {
            final JSONObject productIdObject = new JSONObject();
            productIdObject.put("productId", productId);

            final GoogleBillingProduct productInfo = (GoogleBillingProduct) findProduct(productId);
            if (productInfo != null) {
                productIdObject.put("title", productInfo.getTitle());

                // The subscription check uses the outer product's type, not productInfo's, and
                // subscriptions never get a price or currency.
                if (!product.getType().equals("subs")) {
                    try {
                        // Converts micros to units, e.g. "1990000" becomes 1.99. If parsing fails,
                        // the formatted price string is sent instead and no currency is added.
                        final double priceMicros =
                                Double.parseDouble(productInfo.getPriceMicros()) * 0.000001;
                        productIdObject.put("price", priceMicros);
                        productIdObject.put("currency", productInfo.getCurrency());
                    } catch (Exception e) {
                        productIdObject.put("price", productInfo.getPrice());
                    }
                }
            }

            productParams.put(productIdObject);
        }

        // User device info
        final JSONObject userDevice = new JSONObject();
        userDevice.put("deviceId", TestDeviceChecker.getDeviceId());
        userDevice.put("country", MRGSDevice.getInstance().getCountry());

        // Each optional identifier is added only when its checker reports it as enabled.
        if (TestDeviceChecker.isIdfaEnabled()) {
            userDevice.put("idfa", TestDeviceChecker.getIdfa());
        }

        if (TestDeviceChecker.isIdfvEnabled()) {
            userDevice.put("idfv", TestDeviceChecker.getIdfv());
        }

        // User account info
        final JSONObject user = new JSONObject();
        // For consumables the user id comes from payload storage by sku, with the logged-in id (or
        // an empty string) passed along; other types use the logged-in id directly.
        if (product.getType().equals("cons")) {
            final String loggedUserId =
                    (String) MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            user.put("userId", getPayloadStorage().getUserId(product.getSku(), loggedUserId));
        } else {
            user.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }

        // App info
        final AppInfo appInfo = (AppInfo) AppInfoHolder.getAppInfo();
        final JSONObject appInfoObject = new JSONObject();
        // Version and build are omitted when null, rather than sent as JSON null.
        if (appInfo.getVersion() != null) {
            appInfoObject.put("version", appInfo.getVersion());
        }
        if (appInfo.getBuild() != null) {
            appInfoObject.put("build", appInfo.getBuild());
        }

        // Transaction receipt
        final MRGSMap receiptObject = new MRGSMap()
                .addObject("signature", transaction.getPrice())
                .addObject("data", transaction.getCurrency());
        // The receipt map is serialized into a string, so the server receives it as a JSON string
        // value, not a nested object.
        final String transactionReceipt = MRGSJson.stringWithMap(receiptObject);

        // Sending data to server
        final JSONObject purchaseParameters = new JSONObject();
        purchaseParameters.put("productParams", productParams);
        purchaseParameters.put("device", userDevice);
        purchaseParameters.put("user", user);
        purchaseParameters.put("app", appInfoObject);
        // Purchase time is in milliseconds and is sent in whole seconds, e.g. 1234567 ms becomes
        // 1234.
        purchaseParameters.put("createTime", transaction.getPurchaseTime() / 1000L);
        purchaseParameters.put("transactionId", transaction.getTransactionId());
        purchaseParameters.put("developerPayload", transaction.getDeveloperPayload());
        purchaseParameters.put("transactionReceipt", transactionReceipt);
        purchaseParameters.put("isSubscription", product.getType().equals("subs"));

        // The promo code stored for this sku is added only when non-empty.
        final String promoCode = getPayloadStorage().getPromoCode(product.getSku());
        if (Strings.isNotEmpty(promoCode)) {
            purchaseParameters.put("promocode", promoCode);
        }

        if (TestDeviceChecker.isAppsFlyerEnabled()) {
            purchaseParameters.put("appsflyerId", TestDeviceChecker.getAppsFlyerId());
        }

        final String appId = AppInfoHolder.getAppInfo().getAppId();
        // Assumes the MRGService instance is an SdkInitializer; the cast throws otherwise.
        final String url = ((SdkInitializer) MRGService.getInstance())
                .getUrlResolver()
                .resolve(appId);
        return new ApiRequest.Builder()
                .setUrl(url)
                .setBody(ApiRequest.Body.create(MediaType.APPLICATION_JSON, purchaseParameters.toString()))
                .build();
    }

    /**
     * Loads all products, and through collectPurchases restores owned purchases, once a connection
     * exists.
     */
    @Override
    public void runAfterInit() {
        runWhenReady(this::scheduleQueryProducts);
    }

    @Override
    public void purchase(@NonNull Activity from, @NonNull PurchaseRequest productRequest) {
        // A non-empty old subscription id turns the purchase into a subscription replacement;
        // otherwise it is a plain purchase flow.
        final String replacementForId = productRequest.getParams().getOldSubscriptionId();
        if (Strings.isNotEmpty(replacementForId)) {
            changeSubscriptionById(from, productRequest, replacementForId);
            return;
        }

        requestPurchaseChange(from, productRequest);
    }

    @Override
    public void handleTransaction(@NonNull MRGSBillingProduct product,
                                  @NonNull Transaction transaction,
                                  @NonNull ValidationResultV2 validationResult) {
        // Casts to the Google types; any other type throws ClassCastException before processing
        // starts.
        processPurchase(
                (GoogleBillingProduct) product,
                (GoogleBillingTransaction) transaction,
                validationResult
        );
    }

    @Override
    public void loadProducts(@NonNull Set productIds) {
        // The id set is captured as is and read only when the queued action runs.
        runWhenReady(() -> queryProductDetails(productIds));
    }

    public void processPurchase(@NonNull final GoogleBillingProduct product,
                                @NonNull final GoogleBillingTransaction transaction,
                                @NonNull final ValidationResultV2 result) {
        // Validation runs before any store call. Consumables go to the consume step, and every
        // other type is acknowledged first.
        PurchaseValidator.validate(transaction, result);
        if (product.getType().equals("cons")) {
            scheduleConsume(product, transaction, result);
        } else {
            scheduleAcknowledge(product, transaction, result);
        }
    }

    @Override
    public void getCountryCode(@NonNull Consumer onCountryCode) {
        // The consumer receives either the store's country code or null, always on the UI thread.
        runWhenReady(() -> fetchCountryCode(onCountryCode));
    }

    @Override
    public void isBillingAvailable(@NonNull Context context,
                                   MRGSBilling.MRGSBillingAvailableCallback onResolve) {
        // When already connected, the callback is answered synchronously on the caller's thread.
        if (isBillingReady()) {
            if (onResolve != null) {
                onResolve.onAvailable(isBillingReady());
            }
            return;
        }

        // Otherwise the answer waits for setup. Because the queue is drained even after a failed
        // setup, the callback then receives false on the main thread.
        runWhenReady(() -> requestAvailability(onResolve));
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return isBillingReady();
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity from) {
        final String format = String.format(SUBSCRIPTIONS_URL, from.getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(format));

        // The intent is built as a plain VIEW intent, so whichever app handles the link is opened.
        startActivitySafely(from, intent);
    }

    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected");
        billingConnecting = false;
        billingConnected = false;
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        billingConnecting = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingConnected = true;
            MRGSLog.d("MRGSBilling onBillingSetupFinished");
        } else {
            billingConnected = false;
            MRGSLog.d("MRGSBilling can not connect to billing service " + billingResult.getDebugMessage());
        }

        // The queue is drained even when setup failed, so nothing stays queued. fetchCountryCode
        // and requestAvailability then report the not-ready state.
        flushPendingActions();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   List<com.android.billingclient.api.Purchase> purchases) {
        // While isProductsNotEmpty is false, the whole update is dropped before reporting, metrics
        // or dispatch.
        if (!isProductsNotEmpty()) {
            return;
        }

        // An OK result with no purchases carries nothing to process and is ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && (purchases == null || purchases.isEmpty())) {
            MRGSLog.d("MRGSBilling#onPurchasesUpdated is ignored, " +
                    "cause: BillingResponseCode.OK and purchases is null");
            return;
        }

        if (purchases != null) {
            // The reporter gets its own list copy for every non-null list, including cancellations
            // and errors.
            games.my.mrgs.internal.PurchaseReporter.report(
                    billingResult.getResponseCode(),
                    new ArrayList<>(purchases)
            );
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            BillingMetrics.logPurchasedEvent();
            handlePurchased(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            handleCanceled(purchases);
        } else {
            BillingMetrics.logFailedEvent();
            // Builds e.g. "onPurchasesUpdated failed, cause: 6; 0; msg" from the response code,
            // sub-response code and debug message.
            final String format = "onPurchasesUpdated failed, cause: "
                    + billingResult.getResponseCode() + "; "
                    + billingResult.getOnPurchasesUpdatedSubResponseCode() + "; "
                    + billingResult.getDebugMessage();
            notifyPurchaseError(billingResult.getResponseCode(), format, purchases);
        }
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        // Without a current activity the call silently does nothing.
        Activity from = MRGService.getInstance().getCurrentActivity();
        if (from == null) {
            return;
        }

        // The promo code is appended as given, without URL encoding.
        String format = "https://play.google.com/redeem?code=" + promoCode;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(format));
        startActivitySafely(from, intent);
    }

    /**
     * Hands each purchase to proceedPurchase in list order; no consume request is sent here.
     */
    private void consumePurchases(LinkedList<com.android.billingclient.api.Purchase> purchases) {
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            proceedPurchase(purchase);
        }
    }

    private void requestPurchaseChange(@NonNull Activity from,
                                       @NonNull PurchaseRequest<GoogleBillingProduct> what) {
        final GoogleBillingProduct product = what.getProduct();
        // The product is read now, while the flow itself waits in runWhenReady until the client is
        // connected.
        runWhenReady(() -> startPurchaseFlow(product, what, from));
    }

    /**
     * Reads the saved payload by product id, then dispatches according to purchase state. An
     * unknown product is reported as an error before the state is checked.
     */
    private void proceedPurchase(@NonNull com.android.billingclient.api.Purchase purchase) {
        final String productId = getFirstProductId(purchase);
        GoogleBillingProduct product = (GoogleBillingProduct) findProduct(productId);
        // The null check guards the payload lookup; an empty string is the default when nothing is
        // stored.
        final String developerPayload =
                productId != null ? getPayloadStorage().getPayload(productId, "") : "";
        final GoogleBillingTransaction transaction =
                new GoogleBillingTransaction(purchase, developerPayload);

        if (product == null) {
            final MRGSBillingProduct unknownProduct = new BillingProduct(productId);
            final MRGSError error = MRGSBillingError.unknownProduct(productId);
            dispatchPurchaseError(error, unknownProduct, transaction, null);
            return;
        }

        switch (purchase.getPurchaseState()) {
            case com.android.billingclient.api.Purchase.PurchaseState.PURCHASED: {
                dispatchPurchased(product, transaction);
                break;
            }
            case com.android.billingclient.api.Purchase.PurchaseState.PENDING: {
                BillingMetrics.logPendingEvent();
                // Pending purchases are reported but not acknowledged or consumed here; the
                // pending metric is logged first.
                dispatchPurchasePending(product, transaction);
                break;
            }
            case com.android.billingclient.api.Purchase.PurchaseState.UNSPECIFIED_STATE: {
                // An unspecified state is dispatched as an error with code 0.
                final MRGSError error = MRGSBillingError.MRGSBillingError(
                        0,
                        "proceedPurchase UNSPECIFIED_STATE"
                );
                dispatchPurchaseError(error, product, transaction, null);
                break;
            }
            // Any other state value is ignored without a callback.
            default: {
                break;
            }
        }
    }

    private void requestAvailability(MRGSBilling.MRGSBillingAvailableCallback callback) {
        // Always answers on the main thread, whichever thread drained the queue.
        Threads.runOnMain(() -> notifyAvailability(callback));
    }

    private void scheduleConsume(@NonNull GoogleBillingProduct product,
                                 @NonNull GoogleBillingTransaction transaction,
                                 @NonNull ValidationResultV2 result) {
        // Moves the consume call off the calling thread; the result comes back through onConsumed.
        Threads.runInBackground(() -> consumePurchase(transaction, product, result));
    }

    private void consumePurchase(GoogleBillingTransaction transaction,
                                 GoogleBillingProduct product,
                                 ValidationResultV2 result) {
        // Consuming uses the same purchase token that acknowledgement uses.
        final ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(transaction.getPurchaseToken())
                .build();
        billingClient.consumeAsync(
                params, (r, t) -> onConsumed(product, transaction, result, r, t)
        );
    }

    private void fetchCountryCode(Consumer callback) {
        // When not connected, the callback still runs, with null, so callers always get an answer.
        if (!isBillingReady()) {
            MRGSLog.d("MRGSBilling is not available, can't get country code!");
            ThreadUtils.runOnUiThread(() -> callback.accept(null));
            return;
        }

        billingClient.getBillingConfigAsync(
                GetBillingConfigParams.newBuilder().build(),
                (billingResult, billingConfig) -> onBillingConfig(callback, billingResult, billingConfig)
        );
    }

    private void collectPurchases(List<com.android.billingclient.api.Purchase> purchases) {
        // Every owned purchase becomes a transaction carrying its stored payload, and all of them
        // are dispatched together as one batch.
        List<GoogleBillingTransaction> transactions = new ArrayList<>();
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            final String productId = getFirstProductId(purchase);
            final String developerPayload =
                    productId != null ? getPayloadStorage().getPayload(productId, "") : "";
            transactions.add(new GoogleBillingTransaction(purchase, developerPayload));
        }
        dispatchRestoredTransactions(transactions);
    }

    private void queryProductDetails(Set productIds) {
        // The collector receives the requested id set, so it can compare the ids asked for with
        // the ids the query returned.
        new PurchaseQueryFlow(billingClient, productIds).collect(
                new ProductsCollector(this, productIds)
        );
    }

    private void connectToService() {
        MRGSLog.d("MRGSBilling connectToService: " +
                "connected=" + billingConnected + " connecting=" + billingConnecting);
        // Nothing happens while a connection exists or is in progress; callers rely on the pending
        // queue being drained by the setup callback.
        if (!billingConnected && !billingConnecting) {
            billingConnecting = true;
            MRGSLog.d("MRGSBilling startConnection");
            executor.execute(this::startConnection);
        }
    }

    private void handlePurchased(List<com.android.billingclient.api.Purchase> purchases) {
        // Copies the list before the thread hop, so the background loop never reads the listener's
        // list.
        final LinkedList<com.android.billingclient.api.Purchase> purchasesQueue =
                new LinkedList<>(purchases);
        Threads.runInBackground(() -> consumePurchases(purchasesQueue));
    }

    private void handleCanceled(List<com.android.billingclient.api.Purchase> purchases) {
        // Same attribution as notifyPurchaseError: an empty list is blamed on pendingChange's
        // product or the "unknown" placeholder, and each purchase in a non-empty list gets its own
        // cancel callback.
        if (purchases == null || purchases.isEmpty()) {
            MRGSBillingProduct changingProduct;
            if (pendingChange != null) {
                changingProduct = pendingChange.getProduct();
            } else {
                changingProduct = new BillingProduct("unknown");
            }
            dispatchPurchaseCanceled(changingProduct, null);
        } else {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                final String productId = getFirstProductId(purchase);
                MRGSBillingProduct product = findProduct(productId);
                if (product == null) {
                    product = new BillingProduct(productId);
                }

                final String userId;
                if (pendingChange != null) {
                    userId = pendingChange.getUserId();
                } else {
                    userId = null;
                }
                dispatchPurchaseCanceled(product, new GoogleBillingTransaction(purchase, userId));
            }
        }
    }

    private boolean isBillingReady() {
        // Both this class's flag and the client's own readiness must hold; the result is logged on
        // every call.
        boolean available = billingConnected && billingClient.isReady();
        MRGSLog.d("MRGSBilling isBillingAvailable: " + available);
        return available;
    }

    private void startConnection() {
        try {
            // Exceptions are turned into a synthetic ERROR setup result. This still resets the
            // flags and drains the queue, so waiting actions are not left stranded.
            billingClient.startConnection(this);
        } catch (Exception e) {
            MRGSLog.error("MRGSBilling connection failed: " + e.getMessage(), e);
            String errorMessage = e.getMessage();
            // Falls back to a fixed message when the exception has no message.
            if (Strings.isEmpty(errorMessage))
                errorMessage = "Couldn't make the billing connection";

            onBillingSetupFinished(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage(errorMessage)
                    .build());
        }
    }

    private void loadCountryCode() {
        // Uses the SDK's default consumer, so the value mainly ends up in the stored setting
        // written by onBillingConfig.
        getCountryCode(Defaults.countryCodeConsumer());
    }

    private void queryAllProducts() {
        // Queries both in-app products and subscriptions, so restored transactions cover both
        // kinds.
        final List<String> productTypes = Arrays.asList(
                BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS
        );
        ProductDetailsLoader.load(billingClient, productTypes)
                .onLoaded(this::collectPurchases);
    }

    private void scheduleQueryProducts() {
        // Called on the main thread via runWhenReady, so the loading is moved to a background
        // thread.
        Threads.runInBackground(this::queryAllProducts);
    }

    private void flushPendingActions() {
        // Takes a snapshot and clears the live queue, so actions queued while these run wait for
        // the next setup result.
        final LinkedList<Runnable> queue = new LinkedList<>(pendingActions);
        pendingActions.clear();
        while (!queue.isEmpty()) {
            // Each action is posted to the main thread separately, in the order it was queued.
            Threads.runOnMain(queue.poll());
        }
    }

    // Runs the action at once when connected, otherwise queues it and starts connecting.
    private void runWhenReady(Runnable action) {
        if (isBillingReady()) {
            Threads.runOnMain(action);
        } else {
            pendingActions.add(action);
            connectToService();
        }
    }

    private static void onBillingConfig(
            Consumer callback,
            BillingResult billingResult, BillingConfig billingConfig
    ) {
        final int responseCode = billingResult.getResponseCode();
        // A non-OK code is only logged; the config, if present, is still read.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            MRGSLog.d("MRGSBilling can't get country code, response code: " + responseCode);
        }

        String countryCode = null;
        if (billingConfig != null) {
            countryCode = billingConfig.getCountryCode();
        }

        // The code is stored even when null, replacing any earlier value under that key.
        MRGSUtils.putValue("billing.google.country_code", countryCode);
        final String code = countryCode;
        // Copied into a final local for lambda capture, then delivered on the UI thread.
        ThreadUtils.runOnUiThread(() -> callback.accept(code));
    }

    /**
     * Writes a fixed log line first, and returns without starting anything when the intent is
     * null.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }

}
