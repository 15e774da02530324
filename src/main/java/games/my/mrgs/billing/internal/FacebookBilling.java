/*
 * Adapts the Facebook cloud gaming InAppPurchaseLibrary to the shared BaseBilling flow. Purchases,
 * product queries, restores and the callback form of availability all wait for the library's
 * onReady reply first. whenLibraryReady queues each request, and onLibraryReady releases the whole
 * queue with the same readiness flag and error. Successful purchases are converted into a
 * TransactionInfo and submitted to MRGSTransferManager, while consumption calls consumePurchase
 * through TaskRunner. Each library reply ends in one notify call on the base class.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import checks.Ensure;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransactionInfo;
import games.my.mrgs.internal.api.ApiRequest;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import utils.TaskRunner;
import utils.TextChecks;
import utils.Tuple;

public final class FacebookBilling extends BaseBilling<FacebookProduct, FacebookPurchase> {

    /**
     * Library error code that is reported as a user cancel rather than a failure.
     */
    private static final int USER_CANCELED_CODE = 2581004;

    private final Context context;
    /**
     * Requests waiting for the next readiness reply, guarded by locking on the list itself.
     */
    private final List<BiConsumer<Boolean, MRGSError>> pendingCallbacks = new ArrayList<>();
    /**
     * Set while an onReady request is outstanding, so queued callers share it instead of sending
     * their own.
     */
    private volatile boolean isReadyRequested = false;

    public FacebookBilling(@NonNull Context context) {
        super("facebook-cloud");
        this.context = context;
        Ensure.notNull(context, "Context cannot be null.");
    }

    @Override
    @NonNull
    public ApiRequest createRequest(@NonNull FacebookProduct product, @NonNull FacebookPurchase purchase) throws Exception {
        return null;
    }

    @Override
    public void purchase(@NonNull Activity activity, @NonNull PurchaseRequest<FacebookProduct> request) {
        whenLibraryReady(context, (canMakePurchases, error) -> startPurchase(request, canMakePurchases, error));
    }

    @Override
    public void consume(@NonNull FacebookProduct product, @NonNull FacebookPurchase purchase,
                        @NonNull ValidationResultV2 result) {
        // Already consumed purchases are reported at once; others are consumed through
        // TaskRunner.execute rather than on the caller's thread.
        if (purchase.isConsumed()) {
            notifyConsumed(product, purchase, result);
        } else {
            TaskRunner.execute(() -> consumeItem(purchase, product, result));
        }
    }

    @Override
    public void requestProducts(@NonNull Set<? extends Tuple> productsToQuery) {
        whenLibraryReady(context, (canMakePurchases, error) -> loadProducts(productsToQuery, canMakePurchases, error));
    }

    @Override
    public void restoreTransactions() {
        whenLibraryReady(context, (canMakePurchases, error) -> restorePurchases(canMakePurchases, error));
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // The synchronous check always answers true; only the callback form asks the library.
        return true;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            whenLibraryReady(context, (result, error) -> notifyAvailability(callback, result, error));
        }
    }

    private void startPurchase(PurchaseRequest<FacebookProduct> request, Boolean canMakePurchases,
                               MRGSError canMakePurchasesError) {
        FacebookProduct product = request.getProduct();
        // canMakePurchases comes from onLibraryReady. When it is false the request fails with the
        // readiness error, which is null if the library reported no error.
        if (canMakePurchases) {
            final String productId = product.getSku();
            final String developerPayload = request.getDeveloperPayload();
            // Logged only after readiness is confirmed, so attempts blocked by readiness are not
            // counted.
            BillingMetrics.logPurchasingEvent();
            InAppPurchaseLibrary.purchase(context, productId, developerPayload,
                    response -> onPurchaseResponse(request, response));
        } else {
            notifyFailure(canMakePurchasesError, product, null, null);
        }
    }

    private void onPurchaseResponse(PurchaseRequest<FacebookProduct> request,
                                    GraphResponse response) {
        handlePurchaseResponse(request, response);
    }

    private void loadProducts(@NonNull Set<? extends Tuple> productsToQuery, Boolean canMakePurchases,
                              MRGSError canMakePurchasesError) {
        if (canMakePurchases) {
            new FacebookProductsCollector(context, productsToQuery).collect(
                    new ProductsDetailsCallback(this, productsToQuery));
        } else {
            notifyProductsFailed(canMakePurchasesError);
        }
    }

    private void restorePurchases(Boolean canMakePurchases, MRGSError canMakePurchasesError) {
        final List<FacebookPurchase> purchases = new ArrayList<>();

        // If the library is not ready, the restore ends with an empty list and a log line, never a
        // failure.
        if (!canMakePurchases) {
            MRGSLog.d("MRGSBilling restoreTransaction failed, cause: " + canMakePurchasesError);
            notifyRestored(purchases);
            return;
        }

        // The empty list and this instance are passed to OwnedPurchasesCallback, which receives
        // the collector's result.
        new RestorePurchasesCollector(context).collect(new OwnedPurchasesCallback(this, purchases));
    }

    private static void notifyAvailability(@NonNull MRGSBilling.MRGSBillingAvailableCallback callback,
                                           Boolean canMakePurchases,
                                           MRGSError canMakePurchasesError) {
        // The readiness error is dropped; only the flag reaches the caller.
        callback.onAvailable(canMakePurchases);
    }

    // Queues the callback and requests library readiness once for all pending callers
    private void whenLibraryReady(@NonNull Context context,
                                  @NonNull BiConsumer<Boolean, MRGSError> callback) {

        // The callback is queued under the lock before the flag check, so a readiness reply
        // arriving in between still finds it in the list.
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(callback);
        }

        // A new onReady call is made only when none is outstanding; later callers just wait in the
        // queue.
        if (!isReadyRequested) {
            isReadyRequested = true;
            InAppPurchaseLibrary.onReady(context, this::onLibraryReady);
        }
    }

    private void onLibraryReady(GraphResponse response) {
        MRGSLog.d("MRGSBilling InAppPurchaseLibrary.onReady: " + response);
        List<BiConsumer<Boolean, MRGSError>> callbacks;
        synchronized (pendingCallbacks) {
            // The queue is copied and cleared, and the flag reset, all under the lock. Callers
            // added afterwards therefore start a new readiness request, and the callbacks below
            // run outside the lock.
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            isReadyRequested = false;
        }

        FacebookRequestError error = response.getError();
        MRGSError mrgsError = error != null
                ? MRGSBillingError.facebook(error.getErrorCode(),
                "ErrorMessage: + " + error.getErrorMessage() +
                        ", original response: " + response)
                : null;

        JSONObject jsonObject = response.getJSONObject();
        // Readiness is read from the reply body: only a present JSON object with no keys counts as
        // ready. A missing body or any key means not ready, even when no error was reported.
        boolean canMakePurchases = jsonObject != null && jsonObject.length() == 0;

        for (BiConsumer<Boolean, MRGSError> consumer : callbacks) {
            consumer.accept(canMakePurchases, mrgsError);
        }
    }

    /**
     * Turns a purchase reply into exactly one outcome. A null reply or an empty body is a failure
     * with code 0, USER_CANCELED_CODE is a cancel, other error codes are failures, and a body
     * without an error is parsed as a transaction and submitted.
     */
    public void handlePurchaseResponse(@NonNull final PurchaseRequest<FacebookProduct> request,
                                       final GraphResponse response) {
        MRGSLog.d("MRGSBilling InAppPurchaseLibrary.purchase: " + response);

        FacebookProduct product = request.getProduct();
        if (response == null) {
            notifyFailure(MRGSBillingError.MRGSBillingError(0, "Purchase response is null"), product, null, null);
            return;
        }

        FacebookRequestError error = response.getError();
        if (error == null) {
            JSONObject rawJSON = response.getJSONObject();
            if (rawJSON == null) {
                notifyFailure(MRGSBillingError.MRGSBillingError(0, "Purchase data is null"), product, null, null);
            } else {
                // The purchased metric is logged before parsing; the transaction is submitted and
                // no success notification is made here.
                BillingMetrics.logPurchasedEvent();
                FacebookTransaction transaction = FacebookTransaction.fromJson(rawJSON);
                sendTransaction(product, transaction);
            }
        } else {
            final int errorCode = error.getErrorCode();
            if (errorCode == USER_CANCELED_CODE) {
                BillingMetrics.logCanceledEvent();
                notifyCanceled(product, null);
            } else {
                final MRGSError mrgsError = MRGSBillingError.facebook(errorCode, error.getErrorMessage());
                BillingMetrics.logFailedEvent();
                notifyFailure(mrgsError, product, null, null);
            }
        }
    }

    /**
     * Maps the product and purchase onto a TransactionInfo builder and submits it. Price is set
     * only for a non-empty amount: "0.99" with currency "USD" becomes price(0.99, "USD"), while an
     * empty amount leaves price unset.
     */
    private void reportTransaction(@NonNull FacebookProduct product, @NonNull FacebookPurchase purchase) {
        TransactionInfo.Builder mrgsTransaction = new TransactionInfo.Builder(false);

        final String amountString = purchase.getAmount();
        if (TextChecks.isNotEmpty(amountString)) {
            double amount = Double.parseDouble(amountString);
            mrgsTransaction.price(amount, purchase.getCurrency());
        }
        mrgsTransaction
                .description(product.getDescription())
                .title(product.getTitle())
                .productId(product.getSku())
                .receipt(purchase.getReceipt())
                .transactionId(purchase.getTransactionId())
                .developerPayload(purchase.getDeveloperPayload())
                .billing(getBillingName());
        // With no current user, the user id is an empty string rather than null.
        mrgsTransaction.userId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        mrgsTransaction.type(product.getType());

        MRGSTransferManager.submitTransaction(mrgsTransaction);
    }

    private void sendTransaction(@NonNull FacebookProduct product,
                                 @NonNull FacebookTransaction transaction) {
        FacebookPurchase purchase = new FacebookPurchase(transaction);
        reportTransaction(product, purchase);
    }

    private void consumeItem(final FacebookPurchase purchase, final FacebookProduct product,
                             final ValidationResultV2 result) {
        final Context ctx = this.context;
        // The purchase token, not the receipt, identifies the item to consume.
        InAppPurchaseLibrary.consumePurchase(ctx, purchase.getPurchaseToken(),
                response -> handleConsumeResponse(product, purchase, result, response));
    }

    private void handleConsumeResponse(FacebookProduct product, FacebookPurchase purchase,
                                       ValidationResultV2 result, GraphResponse response) {
        // A null reply and a library error both log the consume-failure metric and report failure
        // with the original validation result; only a reply without an error counts as consumed.
        if (response == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "InAppPurchaseLibrary.consumePurchase, failed: response is null");
            BillingMetrics.logConsumingFailedEvent();
            notifyFailure(error, product, purchase, result);
            return;
        }

        FacebookRequestError error = response.getError();
        if (error != null) {
            final MRGSError mrgsError = MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage());
            BillingMetrics.logConsumingFailedEvent();
            notifyFailure(mrgsError, product, purchase, result);
        } else {
            notifyConsumed(product, purchase, result);
        }
    }
}
