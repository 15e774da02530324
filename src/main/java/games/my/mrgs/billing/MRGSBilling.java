/*
 * Abstract entry point for in-app billing, reached through a lazily created singleton whose
 * concrete class is always BillingWrapper. Purchases, product loading, restores and availability
 * checks are abstract and left to the wrapper. Two final methods talk to the server directly.
 * checkPromoCode sends a request through RequestDispatcher and reports back through a callback.
 * notifyMRGSAboutConsume builds a nested GET/POST/SENDING_PARAMS map and hands it to
 * MRGSTransferManager. The string constants are the billing names this API uses.
 */
package games.my.mrgs.billing;

import app.device.Preconditions;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.UploadQueue;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.io.IOException;
import java.util.List;

/**
 * <p><strong>MRGSBilling</strong> is an in-app payment class
 * singleton object.</p>
 */
public abstract class MRGSBilling {
    public static final String BILLING_UNKNOWN = "unknown";
    public static final String BILLING_GOOGLE = "google";
    public static final String BILLING_HUAWEI = "huawei";
    public static final String BILLING_AMAZON = "amazon";
    public static final String BILLING_CATAPPULT = "catappult";
    public static final String BILLING_ONE_STORE = "onestore";
    public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";
    public static final String BILLING_SAMSUNG = "samsung";

    /**
     * Volatile so that double-checked locking never exposes a half-built instance to another
     * thread.
     */
    private static volatile MRGSBilling instance;

    @NonNull
    public static MRGSBilling getInstance() {
        // Reads the volatile field once into a local, so the common already-created path costs a
        // single read.
        MRGSBilling localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSBilling.class) {
                // Checked again under the lock so that two threads racing past the first check
                // create only one wrapper.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BillingWrapper();
                }
            }
        }
        return localInstance;
    }

    /**
     * Whether restore transactions on remote billing start or not
     *
     * @param isAutoRestore automatically restore transactions on remote billing start
     */
    public abstract void autoRestoreTransactions(boolean isAutoRestore);

    /**
     * Start an in-app purchase procedure for the product identified by
     * the SKU
     *
     * @param sku identifier of the product in the store
     */
    public abstract void buyItem(String sku);

    /**
     * Start an in-app purchase procedure for the product identified by
     * the SKU with developer payload
     *
     * @param sku              identifier of the product in the store
     * @param developerPayload additional payload to track purchase
     */
    public abstract void buyItem(String sku, String developerPayload);

    /**
     * Start an in-app purchase procedure using MRGSBankPurchaseRequest
     *
     * @param request initialized request
     */
    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    /**
     * Checks whether the promo code is valid.
     *
     * @param promoCode promo code to check
     * @param callback  receives the check result or an error
     */
    public final void checkPromoCode(@NonNull String promoCode, @NonNull BiConsumer<Boolean, MRGSError> callback) {
        // The callback is checked before anything else because every outcome below, success or
        // failure, is delivered through it.
        Preconditions.requireNonNull(callback, "Callback cannot be null");

        // Precondition failures answer false with an error right away on the caller's thread, and
        // no request is sent.
        if (!MRGService.getInstance().isInitialized()) {
            callback.accept(false, MRGSBillingError.innerError("MRGService is not initialized."));
            return;
        } else if (storage.StringUtils.isEmpty(promoCode)) {
            callback.accept(false, MRGSBillingError.innerError("PromoCode cannot be null or empty"));
            return;
        }

        UploadQueue.uploadAsync(BillingUtils.createPromoCodeRequest(promoCode), new Callback() {
            @Override
            public void onFailure(@NonNull Call request, @NonNull IOException e) {
                MRGSLog.error("MRGSBilling#checkPromoCode onFailure", e);
                // Transport failure: reports false with the exception message as an inner error.
                callback.accept(false, MRGSBillingError.innerError(e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call request, @NonNull HttpResponse response) {
                // Only a successful response is parsed. A parsing exception becomes false with an
                // inner error, so the callback is always called exactly once.
                if (response.isSuccessful()) {
                    try {
                        boolean result = BillingUtils.isPromoCodeValid(response.getBody());
                        callback.accept(result, null);
                    } catch (Exception e) {
                        MRGSLog.error("MRGSBilling#checkPromoCode failed onResponse", e);
                        callback.accept(false, MRGSBillingError.innerError(e.getMessage()));
                    }
                }
                else {
                    // A response without success becomes false with an error that BillingUtils
                    // builds from that response.
                    callback.accept(false, BillingUtils.invalidPromoCode(response));
                }
            }
        });
    }

    /**
     * Get name of current in-app billing type.
     *
     * @return type of in-app billing
     */
    public abstract String getBillingName();

    /**
     * Get current country info.
     *
     * @param callback receives the country code
     */
    public void getCountryCode(@NonNull Consumer<String> callback) {
        // The base version answers null immediately; a subclass has to override it to supply a
        // real code.
        callback.accept(null);
    }

    /**
     * Get all loaded items information.
     *
     * @return collection with loaded products
     */
    @NonNull
    public abstract List<MRGSBillingProduct> getLoadedProducts();

    /**
     * Get item information that was loaded previously.
     *
     * @param sku item key
     * @return loaded product
     */
    public abstract MRGSBillingProduct getProductInfo(String sku);

    /**
     * Check whether in-app billing is available or not.
     *
     * @param context Android context
     * @return isBillingAvailable on the current device
     */
    public abstract boolean isBillingAvailable(Context context);

    /**
     * Check whether in-app billing is available or not.
     *
     * @param context  Android context
     * @param callback The callback that handles the response
     */
    public abstract void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback);

    /**
     * Send to the MRGServer server information about item
     * consumption.
     *
     * @param sku     item key
     * @param receipt transaction identifier
     */
    public final void notifyMRGSAboutConsume(@NonNull String sku, @NonNull String receipt) {
        MRGSLog.function(true);
        // Invalid input is only logged: nothing is sent and no exception is thrown.
        if (storage.StringUtils.isEmpty(sku)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
        } else if (storage.StringUtils.isEmpty(receipt)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
        } else {
            MRGSMap params = new MRGSMap();

            // The resulting map is
            // {"GET":{"action":"BankFinishReceipt"},"POST":{"transactionIdentifier":sku,"transactionId":receipt,"platform":"Android"},"SENDING_PARAMS":{"SEND_NOW":true,"SECURE":true}}.
            MRGSMap getParams = new MRGSMap("action", "BankFinishReceipt");
            params.put("GET", getParams);

            MRGSMap postParams = new MRGSMap();
            // The sku goes under "transactionIdentifier" and the receipt under "transactionId", as
            // these keys stand.
            postParams.put("transactionIdentifier", sku);
            postParams.put("transactionId", receipt);
            postParams.put("platform", "Android");
            params.put("POST", postParams);

            MRGSMap sendingParams = new MRGSMap();
            // Delivery flags that are read by MRGSTransferManager, not by this class.
            sendingParams.put("SEND_NOW", true);
            sendingParams.put("SECURE", true);
            params.put("SENDING_PARAMS", sendingParams);

            MRGSTransferManager.send(params);
        }
    }

    /**
     * Opens a management window where user can view current subscriptions
     * and change their state.
     *
     * @param activity calling activity object
     */
    public abstract void openSubscriptionManager(@NonNull Activity activity);

    /**
     * Request item information for identifiers from items array.
     *
     * @param request SKUs and types to load from store
     */
    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    /**
     * Restore user in-app purchase transactions.
     */
    public abstract void restoreTransaction();

    /**
     * Set delegate to receive callbacks from MRGSBilling.
     *
     * @param delegate your delegate object that implements MRGSBillingDelegate
     *                 interface
     */
    public abstract void setDelegate(MRGSBillingDelegate delegate);

    /**
     * Redeem a promo code.
     *
     * @param promoCode promo code to redeem
     */
    public abstract void redeemPromoCode(String promoCode);

    /**
     * Used by the asynchronous isBillingAvailable to report the answer.
     */
    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean isAvailable);
    }
}
