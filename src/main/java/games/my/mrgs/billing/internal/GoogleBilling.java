/*
 * Connects to the Google Play billing service and runs purchase launches, purchase updates,
 * restores, product loads and purchase completion through it for the shared billing base class.
 * Work that needs the service goes through runWhenReady. If the client is ready, the work runs at
 * once on the main thread. Otherwise it is queued in pendingTasks and a connection attempt is
 * started, and the queue is flushed when setup finishes, whether or not setup succeeded. Launched
 * purchases are recorded in pendingRequest and payload storage, so later onPurchasesUpdated
 * callbacks can be matched to products and payloads. Validated purchases are consumed or
 * acknowledged before success is reported.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.safedk.android.utils.Logger;

import app.tornerio.config.ConfigProvider;
import app.tornerio.config.MRGSConfig;
import app.device.CountryCodeProvider;
import app.device.DeviceUtils;
import app.device.Preconditions;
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
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.ServiceBridge;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.Request;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Consumer;

import server.AppInfo;
import storage.ExecutorUtils;
import storage.ListFinder;
import common.SkuItem;
import storage.StringUtils;
import users.FindResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own purchase-update listener and connection-state listener, so both kinds of Play
 * callback arrive in this object's methods.
 */
public final class GoogleBilling extends AbstractPurchaseBilling<GoogleProduct, GooglePurchaseTransaction>
    implements PurchasesUpdatedListener, BillingClientStateListener {

  /**
   * openSubscriptionManager fills the %s with the calling activity's package name.
   */
  public static final String SUBSCRIPTIONS_URL_FORMAT = "https://play.google.com/store/account/subscriptions?package=%s";

  private final BillingClient billingClient;
  /**
   * Runs only startConnection, so the connection is started off the caller's thread.
   */
  private final Executor executor = Executors.newSingleThreadExecutor();

  /**
   * connected becomes true only after a setup result of OK and is cleared on disconnect.
   * connecting stays true from connectToService until setup finishes or the service disconnects,
   * which stops a second startConnection from being issued in the meantime.
   */
  private boolean connected;
  private boolean connecting;
  /**
   * Holds the last purchase context whose billing flow launched with OK. The cancel and failure
   * handlers read its product and payload. It is only ever replaced by a later launch, so it can
   * belong to an earlier purchase than the update being handled.
   */
  private volatile PurchaseContext<GoogleProduct> pendingRequest = null;
  /**
   * Tasks waiting for the connection. They are added by runWhenReady and drained by
   * flushPendingTasks from the setup callback, so a concurrent queue is used.
   */
  private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

  public GoogleBilling(@NonNull Context context) {
    super("google");
    Preconditions.requireNonNull(context, "Context cannot be null.");
    // Pending purchases are enabled for one-time products and prepaid plans, so purchases can
    // arrive in the PENDING state that processPurchase handles. The listener set here sends
    // purchase updates to onPurchasesUpdated on this object.
    billingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build()
        )
        .enableAutoServiceReconnection()
        .setListener(this)
        .build();
    // Fetching the country code goes through runWhenReady, so creating the object already triggers
    // the first connection attempt.
    ThreadUtils.invokeInBackground(this::loadCountryCode);
  }

  private void connectToService() {
    MRGSLog.d("MRGSBilling connectToService: connected=" + connected + " connecting=" + connecting);

    // A connection is started only when the client is neither connected nor already connecting.
    // Tasks queued in between are picked up by the flush at the end of the attempt already in
    // progress.
    if (!connected && !connecting) {
      connecting = true;

      MRGSLog.d("MRGSBilling startConnection");
      executor.execute(this::startConnection);
    }
  }

  private boolean isServiceReady() {
    // Requires both the flag set in onBillingSetupFinished and the client's own readiness check to
    // be true.
    boolean billingAvailable = connected && billingClient.isReady();

    MRGSLog.d("MRGSBilling isBillingAvailable: " + billingAvailable);
    return billingAvailable;
  }

  /**
   * Any exception from startConnection is turned into an ERROR setup result and passed to
   * onBillingSetupFinished. This resets connecting and flushes the queued tasks; otherwise they
   * would wait with no connection attempt in progress.
   */
  private void startConnection() {
    try {
      billingClient.startConnection(this);
    } catch (Exception e) {
      MRGSLog.error("MRGSBilling connection failed: " + e.getMessage(), e);
      String debugMessage = e.getMessage();
      // Uses a fixed message when the exception carries none.
      if (StringUtils.isEmpty(debugMessage)) {
        debugMessage = "Couldn't make the billing connection";
      }
      BillingResult result = BillingResult.newBuilder()
          .setResponseCode(BillingResponseCode.ERROR)
          .setDebugMessage(debugMessage)
          .build();
      onBillingSetupFinished(result);
    }
  }

  private void loadCountryCode() {
    // The consumer from CountryCodeProvider receives the code, or null when billing is not ready.
    getCountryCode(CountryCodeProvider.getConsumer());
  }

  private void restoreOwnedPurchases() {
    // Both one-time products and subscriptions are restored, and the purchases found are passed to
    // wrapPurchases.
    List<String> productTypes = Arrays.asList(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS);
    PurchaseRestorer
        .create(billingClient, productTypes)
        .restore(this::wrapPurchases);
  }

  private void restoreOwnedPurchasesAsync() {
    ExecutorUtils.runInBackground(this::restoreOwnedPurchases);
  }

  private void flushPendingTasks() {
    // Copies the queue, clears it, then posts each copied task to the main thread in the order it
    // was queued. The flush also happens after a failed setup, so a task cannot assume the client
    // is ready; fetchCountryCode and notifyAvailable check isServiceReady again.
    Queue<Runnable> copy = new LinkedList<>(pendingTasks);
    pendingTasks.clear();
    while (!copy.isEmpty()) {
      ExecutorUtils.runOnMainThread(copy.poll());
    }
  }

  // Starts the activity only if the intent is not null.
  public static void startActivity(final Activity activity, final Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    activity.startActivity(intent);
  }

  @Override
  public void getCountryCode(@NonNull Consumer<String> consumer) {
    // Runs once the connection attempt completes. If the service is still not ready at that point,
    // the consumer gets null.
    runWhenReady(() -> fetchCountryCode(consumer));
  }

  @Override
  public boolean isBillingAvailable(Context context) {
    return isServiceReady();
  }

  @Override
  public void isBillingAvailable(@NonNull Context context, MRGSBilling.MRGSBillingAvailableCallback listener) {
    // When the client is already ready, the listener is called on the caller's thread with a fresh
    // readiness check.
    if (isServiceReady()) {
      // already connected, the listener is notified synchronously
      if (listener != null) {
        listener.onAvailable(isServiceReady());
      }
      return;
    }

    // the listener is notified after the pending tasks are flushed
    runWhenReady(() -> notifyAvailability(listener));
  }

  // listener may be null
  private void notifyAvailability(MRGSBilling.MRGSBillingAvailableCallback listener) {
    ExecutorUtils.runOnMainThread(() -> notifyAvailable(listener));
  }

  private void notifyAvailable(MRGSBilling.MRGSBillingAvailableCallback listener) {
    if (listener != null) {
      // Reports readiness as it is when this runs, so after a failed connection attempt the
      // listener receives false.
      listener.onAvailable(isServiceReady());
    }
  }

  private void fetchCountryCode(Consumer consumer) {
    // This can run after a flush that followed a failed setup. In that case the consumer gets null
    // on the UI thread and no Play request is made.
    if (!isServiceReady()) {
      MRGSLog.d("MRGSBilling is not available, can't get country code!");
      ThreadUtils.runOnUiThread(() -> invokeConsumer(consumer));
      return;
    }

    GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
    // The asynchronous result is handled by onBillingConfig.
    billingClient.getBillingConfigAsync(params, (billingResult, config) -> onBillingConfig(consumer, billingResult, config));
  }

  private static void invokeConsumer(Consumer consumer) {
    consumer.accept(null);
  }

  private static void onBillingConfig(Consumer consumer, BillingResult result, BillingConfig config) {
    String countryCode = null;
    // A non-OK response is only logged. The code is still taken from config when one is supplied;
    // otherwise it stays null.
    if (result.getResponseCode() != BillingResponseCode.OK) {
      MRGSLog.d("MRGSBilling can't get country code, response code: " + result.getResponseCode());
    }

    if (config != null) {
      countryCode = config.getCountryCode();
    }
    // The code, including null, is passed to MRGSUtils.putString under this key before the
    // consumer is called.
    MRGSUtils.putString("billing.google.country_code", countryCode);
    // Copied into a final local so the lambda below can capture it.
    final String code = countryCode;

    ThreadUtils.runOnUiThread(()-> deliverCountry(consumer, code));
  }

  private static void deliverCountry(Consumer consumer, String countryCode) {
    consumer.accept(countryCode);
  }

  @Override
  public void onPurchasesUpdated(@NonNull BillingResult result,
                                 List<Purchase> purchases) {
    // Updates are dropped entirely when isProductsNotEmpty returns false.
    if (!isProductsNotEmpty()) {
      return;
    }

    // An OK result with no purchases has nothing to process. It is ignored before metrics or the
    // bridge see it.
    if (result.getResponseCode() == BillingResponseCode.OK
        && (purchases == null || purchases.isEmpty())) {
      MRGSLog.d("MRGSBilling#onPurchasesUpdated is ignored, cause: BillingResponseCode.OK and purchases is null");
      return;
    }

    if (purchases != null) {
      // For each update that is not ignored and has purchases, the bridge receives the raw
      // response code and a copy of the list.
      ServiceBridge.onItems(result.getResponseCode(), new ArrayList<>(purchases));
    }

    // Dispatch by response code: OK goes to background processing and USER_CANCELED to the cancel
    // path. Every other code goes to the failure path, with the code, sub-response code and debug
    // message in the error text.
    if (result.getResponseCode() == BillingResponseCode.OK) {
      BillingMetrics.logPurchasedEvent();
      handlePurchasedUpdate(purchases);
      return;
    }

    if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
      BillingMetrics.logCanceledEvent();
      handleCanceledPurchases(purchases);
      return;
    }

    BillingMetrics.logFailedEvent();
    String error = "onPurchasesUpdated failed, cause: " + result.getResponseCode() + "; " +
        result.getOnPurchasesUpdatedSubResponseCode() + "; " + result.getDebugMessage();
    handlePurchaseFailure(result.getResponseCode(), error, purchases);
  }

  private void handlePurchaseFailure(int responseCode, String error, List<Purchase> purchases) {
    // One error object is shared by all purchases in the update.
    MRGSError mrgsError = MRGSBillingError.google(responseCode, error);
    // When there are purchases, each is reported separately. The product is looked up by the
    // purchase's first product id. The payload comes from pendingRequest, not from payload storage
    // as in processPurchase.
    if (purchases != null && !purchases.isEmpty()) {
      for (Purchase purchase : purchases) {
        String productId = getFirstProductId(purchase);
        MRGSBillingProduct product = getProduct(productId);
        if (product == null) {
          // the product may not have been loaded
          product = new BillingProduct(productId);
        }
        String payload = pendingRequest != null ? pendingRequest.getDeveloperPayload() : null;
        GooglePurchaseTransaction tx = new GooglePurchaseTransaction(purchase, payload);
        onPurchaseFailed(mrgsError, product, tx, null);
      }
    } else {
      // With no purchases, the failure is attributed to the last launched request's product, or to
      // a placeholder product with id "unknown" if nothing was launched.
      MRGSBillingProduct product = pendingRequest != null ? pendingRequest.getProduct() : new BillingProduct("unknown");
      onPurchaseFailed(mrgsError, product, null, null);
    }
  }

  @Override
  public void redeemPromoCode(String promocode) {
    Activity activity = MRGService.getInstance().getCurrentActivity();
    // Nothing happens when there is no current activity.
    if (activity != null) {
      // The code is inserted into the redeem URL exactly as given.
      final String url = String.format("https://play.google.com/redeem?code=%s", promocode);
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      GoogleBilling.startActivity(activity, intent);
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    MRGSLog.d("MRGSBilling onBillingServiceDisconnected");
    // Clearing both flags lets the next runWhenReady start a new connection.
    connecting = false;
    connected = false;
  }

  @Override
  public void onBillingSetupFinished(BillingResult result) {
    connecting = false;
    // Only an OK setup marks the service connected. Any other code leaves it disconnected, but the
    // queue is still flushed below.
    connected = result.getResponseCode() == BillingResponseCode.OK;
    if (!connected) {
      MRGSLog.d("MRGSBilling can not connect to billing service " + result.getDebugMessage());
    } else {
      MRGSLog.d("MRGSBilling onBillingSetupFinished");
    }

    flushPendingTasks();
  }

  @Override
  public void startRestore() {
    // Once the client is ready, restoration runs on a background thread rather than on the main
    // thread that runs flushed tasks.
    runWhenReady(this::restoreOwnedPurchasesAsync);
  }

  @Override
  public void loadProducts(@NonNull Set<SkuItem> products) {
    runWhenReady(() -> loadProductDetails(products));
  }

  private void loadProductDetails(Set products) {
    // ProductsCallback compares the requested ids with the products returned and reports the
    // missing ones as failed.
    GoogleProductCollector collector = new GoogleProductCollector(billingClient, products);
    collector.collect(new ProductsCallback(this, products));
  }

  private void runWhenReady(Runnable task) {
    // A ready client runs the task on the main thread straight away. Otherwise the task waits in
    // pendingTasks, and connectToService starts an attempt unless one is already running.
    if (isServiceReady()) {
      ExecutorUtils.runOnMainThread(task);
    } else {
      pendingTasks.add(task);
      connectToService();
    }
  }

  @Override
  public void completePurchase(@NonNull GoogleProduct product,
                               @NonNull GooglePurchaseTransaction tx,
                               @NonNull ValidationResultV2 result) {
    // The validated purchase is dispatched before consuming or acknowledging starts.
    GoogleBillingKt.dispatchValidatedPurchase(tx, result);
    // Products whose type is "cons" are consumed, which lets them be bought again; every other
    // type is acknowledged.
    if (product.getType().equals("cons")) {
      dispatchConsume(product, tx, result);
    } else {
      dispatchAcknowledge(product, tx, result);
    }
  }

  private void dispatchAcknowledge(@NonNull GoogleProduct product,
                                   @NonNull GooglePurchaseTransaction tx,
                                   @NonNull ValidationResultV2 result) {
    ExecutorUtils.runInBackground(() -> acknowledgePurchase(tx, product, result));
  }

  private void dispatchConsume(@NonNull GoogleProduct product,
                               @NonNull GooglePurchaseTransaction tx,
                               @NonNull ValidationResultV2 result) {
    ExecutorUtils.runInBackground(() -> consumePurchase(tx, product, result));
  }

  private void acknowledgePurchase(GooglePurchaseTransaction tx,
                                   GoogleProduct product,
                                   ValidationResultV2 result) {
    // An already acknowledged purchase is reported as a success without another acknowledge call.
    if (tx.isAcknowledged()) {
      onPurchaseSuccess(product, tx, result);
      return;
    }

    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(tx.getPurchaseToken())
        .build();
    billingClient.acknowledgePurchase(
        params,
        billingResult -> onAcknowledgeResponse(product, tx, result, billingResult)
    );
  }

  private void onAcknowledgeResponse(GoogleProduct product,
                                     GooglePurchaseTransaction tx,
                                     ValidationResultV2 result,
                                     @NonNull BillingResult billingResult) {
    // Both outcomes go through the base class. A failed acknowledgement is counted with the
    // consuming-failed metric.
    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
      onPurchaseSuccess(product, tx, result);
    } else {
      MRGSError error = MRGSBillingError.google(billingResult.getResponseCode(),
          "onAcknowledgePurchaseResponse with error: " + billingResult);
      BillingMetrics.logConsumingFailedEvent();
      onPurchaseFailed(error, product, tx, result);
    }
  }

  private void consumePurchase(GooglePurchaseTransaction tx, GoogleProduct googleProduct, ValidationResultV2 result) {
    ConsumeParams params = ConsumeParams.newBuilder()
        .setPurchaseToken(tx.getPurchaseToken())
        .build();
    // The response is handled by onConsumeResponse; the token passed back there is not used.
    billingClient.consumeAsync(params, (responseCode, purchaseToken) -> onConsumeResponse(googleProduct, tx, result, responseCode, purchaseToken));
  }

  private void onConsumeResponse(GoogleProduct googleProduct,
                                 GooglePurchaseTransaction tx,
                                 ValidationResultV2 result,
                                 @NonNull BillingResult responseCode,
                                 String token) {
    // Only OK counts as consumed. Any other code becomes an error that carries the full result
    // text.
    if (responseCode.getResponseCode() == BillingResponseCode.OK) {
      onPurchaseSuccess(googleProduct, tx, result);
    } else {
      MRGSError error = MRGSBillingError.google(responseCode.getResponseCode(),
          "consumeAsync with error: " + responseCode);
      BillingMetrics.logConsumingFailedEvent();
      onPurchaseFailed(error, googleProduct, tx, result);
    }
  }

  @Override
  public void openSubscriptionManager(@NonNull Activity activity) {
    // The activity's package name fills the %s in SUBSCRIPTIONS_URL_FORMAT.
    String url = String.format(SUBSCRIPTIONS_URL_FORMAT, activity.getPackageName());
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    GoogleBilling.startActivity(activity, intent);
  }

  private void handleCanceledPurchases(List<Purchase> purchases) {
    // Same attribution as the failure path: with no purchases, the cancellation goes to the last
    // launched request's product or to an "unknown" placeholder.
    if (purchases == null || purchases.isEmpty()) {
      MRGSBillingProduct product = pendingRequest != null ? pendingRequest.getProduct() : new BillingProduct("unknown");
      onPurchaseCanceled(product, null);
      return;
    }

    // Each returned purchase is reported as canceled, with a transaction built from it and the
    // payload from pendingRequest.
    for (Purchase purchase : purchases) {
      String productId = getFirstProductId(purchase);
      MRGSBillingProduct product = getProduct(productId);
      if (product == null) {
        // the product may not have been loaded
        product = new BillingProduct(productId);
      }
      String payload = pendingRequest != null ? pendingRequest.getDeveloperPayload() : null;
      GooglePurchaseTransaction tx = new GooglePurchaseTransaction(purchase, payload);
      onPurchaseCanceled(product, tx);
    }
  }

  private void handlePurchasedUpdate(List<Purchase> purchases) {
    // The purchases are copied into a new list, and each one is processed in turn on a background
    // thread.
    LinkedList<Purchase> tmp = new LinkedList<>(purchases);
    ExecutorUtils.runInBackground(() -> processPurchases(tmp));
  }

  private void processPurchases(LinkedList<Purchase> purchases) {
    for (Purchase purchase : purchases) {
      processPurchase(purchase);
    }
  }

  private void processPurchase(@NonNull Purchase purchase) {
    // The payload is looked up in payload storage by product id, with "" as the default. This
    // matches the key launchPurchaseFlow saves under.
    String productId = getFirstProductId(purchase);
    GoogleProduct product = getProduct(productId);
    String payload = productId != null ? getPayloadStorage().getPayload(productId, "") : "";
    GooglePurchaseTransaction tx = new GooglePurchaseTransaction(purchase, payload);

    // A purchase for a product that was never loaded is reported as an unknown-product failure
    // with a placeholder product.
    if (product == null) {
      MRGSBillingProduct dummy = new BillingProduct(productId);
      MRGSError error = MRGSBillingError.unknownProduct(productId);
      onPurchaseFailed(error, dummy, tx, null);
      return;
    }

    // PENDING purchases are reported as pending and PURCHASED ones go on to completion.
    // UNSPECIFIED_STATE fails with code 0. Any other state value is not reported at all.
    switch (purchase.getPurchaseState()) {
      case PurchaseState.PENDING: {
        BillingMetrics.logPendingEvent();
        onPurchasePending(product, tx);
        break;
      }
      case PurchaseState.PURCHASED: {
        onPurchaseCompleted(product, tx);
        break;
      }
      case PurchaseState.UNSPECIFIED_STATE:
        MRGSError error = MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE");
        onPurchaseFailed(error, product, tx, null);
        break;
    }
  }

  /**
   * Returns Unit.INSTANCE because it is the body of the builder lambda passed to BillingRequest.
   * uuid is null when launchPurchaseFlow did not generate a profile id.
   */
  private static Unit applyPurchaseMetadata(UUID uuid, String userId, String sku, String payload, BillingRequest.BillingRequestBuilder builder) {
    builder.setUuid(uuid);
    builder.setUserId(userId);
    builder.setProduct(sku);
    builder.setPayload(payload);
    return Unit.INSTANCE;
  }

  @Override
  public void startPurchase(@NonNull Activity activity, @NonNull PurchaseContext<GoogleProduct> ctx) {
    // A non-empty old subscription id turns the purchase into a subscription change; otherwise a
    // normal purchase flow is launched.
    String oldSubscriptionId = ctx.getOriginalRequest().getOldSubscriptionId();
    if (StringUtils.isNotEmpty(oldSubscriptionId)) {
      changeSubscription(activity, ctx, oldSubscriptionId);
    } else {
      launchPurchase(activity, ctx);
    }
  }

  private void launchPurchase(@NonNull Activity activity, @NonNull PurchaseContext<GoogleProduct> ctx) {
    GoogleProduct product = ctx.getProduct();
    // The flow is launched only once the client is ready.
    runWhenReady(() -> launchPurchaseFlow(product, ctx, activity));
  }

  private void launchPurchaseFlow(GoogleProduct product, PurchaseContext ctx, Activity activity) {
    BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
        BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.getOriginalProduct());
    // The offer token is passed only when it is non-empty.
    String offerToken = product.getOfferToken();
    if (StringUtils.isNotEmpty(offerToken)) {
      paramsBuilder.setOfferToken(offerToken);
    }

    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(Collections.singletonList(paramsBuilder.build()));

    String userId = ctx.getUserId();
    // An account id from the request takes priority; otherwise one is derived from the user id. It
    // is set on the flow only when the result is non-empty.
    String accountId = ctx.getOriginalRequest().getObfuscatedAccountId();
    if (StringUtils.isEmpty(accountId)) {
      accountId = MRGSUtils.obfuscateUserId(userId);
    }
    if (StringUtils.isNotEmpty(accountId)) {
      builder.setObfuscatedAccountId(accountId);
    }

    MRGSConfig config = ConfigProvider.getInstance().getConfig();
    String profileId = ctx.getOriginalRequest().getObfuscatedProfileId();
    UUID profileUuid = null;
    if (StringUtils.isNotEmpty(ctx.getDeveloperPayload())
        && StringUtils.isEmpty(profileId)
        && (config == null || config.shouldSendPayloadToServer()
        && config.isObfuscatedPaymentsUserId())) {
      UUID uuid = UUID.randomUUID();
      profileId = uuid.toString();
      profileUuid = uuid;
    }
    // The profile id is sent only together with an account id.
    if (StringUtils.isNotEmpty(accountId) && StringUtils.isNotEmpty(profileId)) {
      builder.setObfuscatedProfileId(profileId);
    }

    BillingMetrics.logPurchasingEvent();
    // An OK result here means only that the flow started. The purchase outcome arrives later in
    // onPurchasesUpdated.
    BillingResult result = billingClient.launchBillingFlow(activity, builder.build());

    if (result.getResponseCode() == BillingResponseCode.OK) {
      // Stored so that cancel and failure updates can be linked to this request.
      pendingRequest = ctx;

      String productType = product.getSku();
      String payload = ctx.getDeveloperPayload();
      String promocode = ctx.getOriginalRequest().getPromoCode();
      // Saved under the product's sku so processPurchase, createValidationRequest and
      // wrapPurchases can later read the payload, user id and promo code by product id.
      getPayloadStorage().save(productType, userId, payload, promocode);

      // The payload is also sent through savePayload when it is non-empty and either there is no
      // config or the config allows sending payloads.
      if (StringUtils.isNotEmpty(payload)
          && (config == null || config.shouldSendPayloadToServer())) {
          final UUID requestUuid = profileUuid;
          BillingRequest requestData = new BillingRequest((requestBuilder) ->
              applyPurchaseMetadata(requestUuid, userId, productType, payload, requestBuilder)
          );
          savePayload(requestData);
      }
    } else {
      // The error text uses the library's debug message when there is one and falls back to the
      // response code.
      String error = result.getDebugMessage();
      if (StringUtils.isNotEmpty(error)) {
        error = "launchBillingFlow with debugMessage: " + error;
      } else {
        error = "launchBillingFlow with responseCode: " + result.getResponseCode();
      }
      MRGSError mrgsError = MRGSBillingError.google(result.getResponseCode(), error);
      onPurchaseFailed(mrgsError, product, null, null);
    }
  }

  private void changeSubscription(@NonNull Activity activity, @NonNull PurchaseContext<GoogleProduct> ctx, String oldSubsSku) {
    // The old subscription must be among the loaded products. Otherwise the change fails with code
    // 3, attributed to the new product.
    GoogleProduct oldSubs = getProduct(oldSubsSku);
    if (oldSubs == null) {
      String error = "Couldn't change subscription, cause: old subscription ('"
          + oldSubsSku + "') wasn't loaded. Please load the product before to interact with it";
      onPurchaseFailed(
          MRGSBillingError.MRGSBillingError(3, error),
          ctx.getProduct(),
          null,
          null);
      return;
    }
    startSubscriptionUpdate(activity, ctx, oldSubs);
  }

  private void startSubscriptionUpdate(@NonNull Activity activity, @NonNull PurchaseContext<GoogleProduct> ctx, @NonNull GoogleProduct oldSubs) {
    runWhenReady(new Runnable() {
      @Override
      public void run() {
        // The subscription query runs on a background thread once the client is ready.
        ExecutorUtils.runInBackground(() -> queryPurchases(oldSubs, ctx, activity));
      }

      private void queryPurchases(GoogleProduct oldSubs, PurchaseContext ctx, Activity activity) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build();
        billingClient.queryPurchasesAsync(
            params,
            (billingResult, purchases) -> handleQueryResult(oldSubs, ctx, activity, billingResult, purchases)
        );
      }

      private void handleQueryResult(GoogleProduct oldSubs, PurchaseContext ctx, Activity activity, BillingResult billingResult, List<Purchase> purchases) {
        // A failed query, like a missing old purchase below, is reported against the old
        // subscription product.
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
          MRGSError error = MRGSBillingError.google(
              billingResult.getResponseCode(),
              "queryPurchases with error: " + billingResult
          );
          onPurchaseFailed(error, oldSubs, null, null);
          return;
        }

        // Finds the owned subscription purchase whose product list contains the old sku. Its
        // purchase token identifies the subscription being replaced.
        FindResult<Purchase> result = ListFinder.find(purchases, oldSubs.getSku(),
            (item, sku) -> ((Purchase) item).getProducts().contains(sku));
        if (!result.isPresent()) {
          MRGSError error = MRGSBillingError.MRGSBillingError(
              3, "queryPurchases cannot return purchase token for old subscription");
          onPurchaseFailed(error, oldSubs, null, null);
          return;
        }

        GoogleProduct newSubs = (GoogleProduct) ctx.getProduct();
        Purchase oldPurchase = result.get();
        // Readiness is checked again before the launch. If the client is no longer ready, the
        // launch is queued behind a new connection attempt.
        runWhenReady(() -> launchUpdateFlow(newSubs, oldPurchase, activity, ctx, billingResult, oldSubs));
      }

      private void launchUpdateFlow(GoogleProduct newSubs, Purchase oldPurchase, Activity activity, PurchaseContext ctx, BillingResult billingResult, GoogleProduct oldSubs) {
        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(newSubs.getOriginalProduct());
        String offerToken = newSubs.getOfferToken();
        if (StringUtils.isNotEmpty(offerToken)) {
          paramsBuilder.setOfferToken(offerToken);
        }

        // The old purchase token is replaced by the new subscription using time proration.
        BillingFlowParams.SubscriptionUpdateParams updateParams =
            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchase.getPurchaseToken())
                .setSubscriptionReplacementMode(
                    BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                .build();

        BillingFlowParams billingParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(paramsBuilder.build()))
            .setSubscriptionUpdateParams(updateParams)
            .build();

        BillingResult result = billingClient.launchBillingFlow(activity, billingParams);
        if (result.getResponseCode() == BillingResponseCode.OK) {
          // As in launchPurchaseFlow, the request is stored and its payload data saved under the
          // new subscription's sku. Nothing is sent through savePayload on this path.
          pendingRequest = ctx;

          String userId = ctx.getUserId();
          String productType = newSubs.getSku();
          String payload = ctx.getDeveloperPayload();
          String promocode = ctx.getOriginalRequest().getPromoCode();
          getPayloadStorage().save(productType, userId, payload, promocode);
        } else {
          MRGSError error = MRGSBillingError.google(result.getResponseCode(),
              "launchBillingFlow with error: " + result);
          onPurchaseFailed(error, oldSubs, null, null);
        }
      }
    });
  }

  @Override
  @NonNull
  public Request createValidationRequest(@NonNull GoogleProduct product, @NonNull GooglePurchaseTransaction transaction) throws JSONException {
    // Adds one entry per product id of the transaction. Title and price are added only when that
    // id is among the loaded products.
    JSONArray products = new JSONArray();
    for (String sku : transaction.getProducts()) {
      JSONObject productJson = new JSONObject();
      productJson.put("productId", sku);

      // for null safety
      GoogleProduct p = getProduct(sku);
      if (p != null) {
        productJson.put("title", p.getTitle());
        // Price and currency are omitted when the product being validated is a subscription. This
        // is decided by the validated product's type, not by each entry's own product.
        if (!product.getType().equals(BillingClient.ProductType.SUBS)) {
          try {
            // Micros are scaled to units, so "1990000" becomes 1.99. If parsing fails, the
            // formatted price string is sent instead, without a currency.
            productJson.put("price", Double.parseDouble(p.getPriceMicros()) * 0.000001);
            productJson.put("currency", p.getCurrency());
          } catch (Exception e) {
            productJson.put("price", p.getPrice());
          }
        }
      }
      products.put(productJson);
    }

    JSONObject device = new JSONObject();
    device.put("deviceId", DeviceUtils.getOpenUdidBlocking());
    MRGSDevice mrgsDevice = MRGSDevice.getInstance();
    device.put("country", mrgsDevice.getCountry());
    // Advertising and vendor ids are added only when available.
    if (DeviceUtils.hasAdvertisingId()) {
      device.put("idfa", DeviceUtils.getAdvertisingId());
    }
    if (DeviceUtils.hasVendorId()) {
      device.put("idfv", DeviceUtils.getVendorIdentifier());
    }

    JSONObject user = new JSONObject();
    // For "cons" products, the user id is looked up in payload storage by sku, passing the current
    // user id, or "" when there is none. All other products use the current user id or ""
    // directly.
    if (product.getType().equals("cons")) {
      String currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
      String skuId = getPayloadStorage().getUserId(product.getSku(), currentUserId);
      user.put("userId", skuId);
    } else {
      user.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
    }

    AppInfo app = AppInfo.getInstance();
    JSONObject appJson = new JSONObject();
    if (app.getVersionName() != null) {
      appJson.put("version", app.getVersionName());
    }
    if (app.getVersionCode() != null) {
      appJson.put("build", app.getVersionCode());
    }

    // The receipt is a JSON string that holds the purchase signature and the purchase's original
    // JSON.
    MRGSMap receiptMap = new MRGSMap()
        .addObject("signature", transaction.getSignature())
        .addObject("data", transaction.getOriginalJson());
    String receipt = MRGSJson.stringWithMap(receiptMap);

    JSONObject json = new JSONObject();
    json.put("productParams", products);
    json.put("device", device);
    json.put("user", user);
    json.put("app", appJson);
    // The purchase time is divided by 1000 before sending, so 5000 becomes 5.
    json.put("createTime", transaction.getPurchaseTime() / 1000L);
    json.put("transactionId", transaction.getOrderId());
    json.put("developerPayload", transaction.getDeveloperPayload());
    json.put("transactionReceipt", receipt);
    json.put("isSubscription", product.getType().equals(BillingClient.ProductType.SUBS));

    // The promo code saved at launch for this sku is sent only when it is non-empty.
    String promocode = getPayloadStorage().getPromoCode(product.getSku());
    if (StringUtils.isNotEmpty(promocode)) {
      json.put("promocode", promocode);
    }
    if (DeviceUtils.hasMrgsId()) {
      json.put("appsflyerId", DeviceUtils.getMrgsId());
    }

    String appId = AppInfo.getInstance().getAppId();
    // The purchase URL comes from the service's host configuration for this app id, and the body
    // is posted as JSON.
    String url = ((MRGServiceImpl) MRGService.getInstance()).getHostConfig().getPurchaseUrl(appId);
    return new Request.Builder()
        .url(url)
        .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, json.toString()))
        .build();
  }

  private String getFirstProductId(Purchase purchase) {
    // Only the first product id is used. The list must not be empty, because get(0) throws on an
    // empty list.
    List<String> ids = purchase.getProducts();
    return ids.get(0);
  }

  /**
   * Restored purchases are wrapped with their payloads from payload storage ("" when none was
   * saved) and passed to the base class as one batch.
   */
  private void wrapPurchases(List purchases) {
    List<GooglePurchaseTransaction> transactions = new ArrayList<>();
    for (Purchase purchase : (List<Purchase>) purchases) {
      // if somehow purchase has more than one sku, we take first
      String productId = getFirstProductId(purchase);
      String payload = "";
      if (productId != null) {
        payload = getPayloadStorage().getPayload(productId, "");
      }
      GooglePurchaseTransaction tx = new GooglePurchaseTransaction(purchase, payload);
      transactions.add(tx);
    }
    onRestoreTransactions(transactions);
  }

}
