/*
 * Adapts the Samsung In-App Purchase SDK to the shared BaseBilling flow. Product queries,
 * payments, consumption and restores all go to the single IapHelper. Each SDK reply comes back
 * through a callback object built with this instance, and each reply ends in one notify call:
 * success, cancel or failure for payments, loaded or failed for products, consumed or failed for
 * consumption, and a possibly empty list for restores. A successful payment does not finish the
 * flow here; its receipt is packed into a nested map and submitted to MRGSTransferManager for
 * server checking. The SDK's ErrorVo carries each outcome, and a code of 0 is treated as success
 * throughout.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import checks.Ensure;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSSamsungBillingParams;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.api.ApiRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import utils.TaskRunner;
import utils.TextChecks;
import utils.Tuple;

/**
 * Billing implementation backed by the Samsung In-App Purchase SDK.
 */
public final class SamsungBilling extends BaseBilling<SamsungProduct, SamsungPurchase> {

    /**
     * Shared SDK helper, fetched once in the constructor; its operation mode is set there before
     * any request can use it.
     */
    private final IapHelper iapHelper;

    public SamsungBilling(@NonNull Context context, @NonNull MRGSSamsungBillingParams params) {
        super("samsung");
        // Arguments are checked before IapHelper is touched, so a missing operation mode fails
        // here rather than inside the mapper.
        Ensure.notNull(context, "Context cannot be null.");
        Ensure.notNull(params, "SamsungBillingParams cannot be null.");
        Ensure.notNull(params.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");

        this.iapHelper = IapHelper.getInstance(context);
        this.iapHelper.setOperationMode(SamsungOperationModeMapper.map(params.getOperationMode()));
    }

    @NonNull
    @Override
    public ApiRequest createRequest(@NonNull SamsungProduct product, @NonNull SamsungPurchase purchase)
        throws Exception {
        return null;
    }

    @Override
    public void purchase(@NonNull Activity activity, @NonNull PurchaseRequest<SamsungProduct> request) {
        // The SKU and developer payload are read on the caller's thread; the payment itself starts
        // later through TaskRunner.post.
        final SamsungProduct product = request.getProduct();
        final String sku = product.getSku();
        final String developerPayload = request.getDeveloperPayload();
        TaskRunner.post(() -> startPayment(sku, developerPayload, request));
    }

    @Override
    public void consume(@NonNull SamsungProduct product, @NonNull SamsungPurchase purchase, @NonNull ValidationResultV2 result) {
        // Non-consumable purchases skip the SDK call and are reported as consumed at once.
        // Consumable ones are consumed by passing their receipt string as the purchase token.
        if (!purchase.isConsumable()) {
            notifyConsumed(product, purchase, result);
        } else {
            String purchasesToken = purchase.getReceipt();
            iapHelper.consumePurchasedItems(purchasesToken,
                    new ConsumeCallback(this, product, purchase, result));
        }
    }

    /**
     * Turns a consume reply into one notification. A null ErrorVo or a non-zero code logs the
     * consume-failure metric and reports failure with the original product, purchase and
     * validation result; only a zero code reaches notifyConsumed.
     */
    private void handleConsumeResult(SamsungProduct product,
                                     SamsungPurchase purchase, ValidationResultV2 result,
                                     ErrorVo errorVo, ArrayList<ConsumeVo> consumeVoList) {

        MRGSError consumeError = null;
        if (errorVo == null) {
            // A missing ErrorVo is treated as a failure, not a success, with the generic code 0.
            consumeError = MRGSBillingError.MRGSBillingError(0, "Couldn't consume purchase");
            BillingMetrics.logConsumingFailedEvent();
            notifyFailure(consumeError, product, purchase, result);
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            String message = "error: " + errorVo.getErrorString() + " extraError: " + errorVo.getExtraString();
            consumeError = MRGSBillingError.samsung(errorVo.getErrorCode(), message);
            BillingMetrics.logConsumingFailedEvent();
            notifyFailure(consumeError, product, purchase, result);
            return;
        }

        // Consumed items are only logged; the list does not affect which notification is sent.
        for (ConsumeVo c : consumeVoList) {
            MRGSLog.d("MRGSBilling Consumed item " + c.dump());
        }

        notifyConsumed(product, purchase, result);
    }

    @Override
    public void requestProducts(@NonNull Set<? extends Tuple> productsToQuery) {

        // Only the first element of each tuple is used, cast to String, and the set drops repeats.
        // For example, tuples ("a",x), ("b",y), ("a",z) yield the query "a,b" or "b,a", since
        // HashSet order is not fixed.
        HashSet<String> productIds = new HashSet<>(productsToQuery.size());
        for (Tuple pair : productsToQuery) {
            productIds.add((String) pair.first);
        }

        String productIdsStr = String.join(",", productIds);
        iapHelper.getProductsDetails(productIdsStr,
                new ProductsCallback(this));
    }

    @Override
    public void restoreTransactions() {
        // The "all" filter asks the SDK for every owned item, and the reply is handed to an
        // OwnedListCallback bound to this instance.
        iapHelper.getOwnedList("all",
                new OwnedListCallback(this));
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Availability depends only on the Samsung store package check: a result of 0 means
        // available, and any other value means not.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            // Answers synchronously with the package check; a null callback makes this a no-op.
            callback.onAvailable(this.isBillingAvailable(context));
        }
    }

    /**
     * Routes an error reply from the payment callback into the same decision logic as any other
     * payment result, casting the raw request's product to SamsungProduct.
     */
    private void handlePaymentError(PurchaseRequest request, ErrorVo errorVo,
                                    PurchaseVo purchaseVo) {
        handlePaymentResult((SamsungProduct) request.getProduct(),
                purchaseVo, errorVo);
    }

    private void startPayment(final String productId, final String orderId,
                              final PurchaseRequest request) {
        // The purchasing metric is logged before the SDK call, so it counts attempts whatever the
        // outcome. The developer payload is passed as the SDK's order id argument.
        BillingMetrics.logPurchasingEvent();
        iapHelper.startPayment(productId, orderId, new StartPaymentCallback(this, request));
    }

    /**
     * Classifies a payment reply in a fixed order: no data at all, then user cancel (code 1), then
     * any other non-zero code, then no error but no purchase, and finally success. An ErrorVo with
     * code 0 plus a PurchaseVo falls through to success, and so does a null ErrorVo with a
     * PurchaseVo.
     */
    private void handlePaymentResult(@NonNull SamsungProduct product, PurchaseVo purchaseVo,
                                     ErrorVo errorVo) {
        if (errorVo == null && purchaseVo == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "Unknown error onPayment from Samsung Store");
            notifyFailure(error, product, null, null);
            return;
        }

        // The wrapper is built before the error checks so that cancel and failure reports can
        // still carry any purchase data the SDK returned.
        SamsungPurchaseWrapper purchase = purchaseVo != null
                ? new SamsungPurchaseWrapper(purchaseVo)
                : null;
        // Error code 1 means the payment was canceled by the user
        if (errorVo != null &&
                errorVo.getErrorCode() == 1) {
            BillingMetrics.logCanceledEvent();
            notifyCanceled(product, purchase);
        } else if (errorVo != null &&
                errorVo.getErrorCode() != 0) {
            final String message = "error: " + errorVo.getErrorString()
                    + "errorExtra: " + errorVo.getExtraString();
            final MRGSError error =
                    MRGSBillingError.samsung(errorVo.getErrorCode(), message);
            BillingMetrics.logFailedEvent();
            notifyFailure(error, product, purchase, null);
        } else if (purchase == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "onPayment don't have error, but also don't have purchaseVo.");
            notifyFailure(error, product, null, null);
        } else {
            BillingMetrics.logPurchasedEvent();
            // Success only sends the receipt for server verification; no success notification is
            // made here.
            sendReceipt(product, purchase);
        }
    }

    /**
     * Builds the verification request as a map with GET, POST and SENDING_PARAMS sections and
     * hands it to MRGSTransferManager. The SKU serves as both the "sq" query value and
     * transactionIdentifier, while the Samsung transaction id goes into transactionId.
     */
    private void sendReceipt(@NonNull SamsungProduct product, @NonNull SamsungPurchase purchase) {

        MRGSMap extraParams = new MRGSMap();
        extraParams.put("localizedDescription", product.getDescription());
        extraParams.put("localizedTitle", product.getTitle());
        extraParams.put("productIdentifier", product.getSku());

        try {
            // Price is derived from micros when possible: "1990000" with currency "USD" gives
            // price 1.99 and localeIdentifier "USD". A zero or negative value, an empty currency,
            // or a value that does not parse (including null) falls back to the product's display
            // price string.
            final long priceMicros = Long.parseLong(product.getPriceMicros());
            final String currency = product.getCurrency();
            if (priceMicros > 0 && !TextChecks.isEmpty(currency)) {
                extraParams.put("price", priceMicros * 1.e-6d);
                extraParams.put("localeIdentifier", currency);
            } else {
                extraParams.put("price", product.getPrice());
            }
        } catch (Throwable ex) {
            extraParams.put("price", product.getPrice());
        }

        MRGSMap samsungItem = new MRGSMap();
        samsungItem.put("productId", product.getSku());
        samsungItem.put("transaction_id", purchase.getTransactionId());
        // The raw store values are forwarded unchanged here, unlike the converted price above.
        samsungItem.put("price_amount_micros", product.getPriceMicros());
        samsungItem.put("price_currency_code", product.getCurrency());
        samsungItem.put("type", product.getType());

        MRGSMap data = new MRGSMap();

        MRGSMap getData = new MRGSMap();
        getData.put("action", "BankCheckReceipt");
        getData.put("sq", product.getSku());
        data.put("GET", getData);

        MRGSMap postData = new MRGSMap();
        postData.put("transactionReceipt", purchase.getReceipt());
        postData.put("transactionIdentifier", product.getSku());
        postData.put("transactionId", purchase.getTransactionId());
        postData.put("product", extraParams);
        postData.put("platform", "Android");
        postData.put("billing", "samsung");

        // Optional fields are added only when non-empty, so the server sees them as absent rather
        // than blank.
        if (TextChecks.isNotEmpty(purchase.getDeveloperPayload())) {
            postData.put("developerPayload", purchase.getDeveloperPayload());
        }
        if (TextChecks.isNotEmpty(purchase.getVerifyUrl())) {
            postData.put("verifyUrl", purchase.getVerifyUrl());
        }
        data.put("POST", postData);

        MRGSMap sendParams = new MRGSMap();
        sendParams.put("SEND_NOW", true);
        sendParams.put("SECURE", true);
        sendParams.put("SAMSUNG_ITEM", samsungItem);

        data.put("SENDING_PARAMS", sendParams);
        MRGSTransferManager.submitData(data);
    }

    /**
     * Turns a product query reply into notifyProductsLoaded or notifyProductsFailed. A null
     * ErrorVo counts as a failure, and a zero code wraps each ProductVo as a SamsungProduct in
     * reply order.
     */
    private void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productVos) {
        if (errorVo == null) {
            final String message = "Unknown error loading products info from Samsung Store";
            notifyProductsFailed(MRGSBillingError.MRGSBillingError(0, message));
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            int errorCode = errorVo.getErrorCode();
            String errorMessage = errorVo.getErrorString();
            // An empty error string is replaced by the whole ErrorVo dump so the failure still
            // carries a message.
            if (TextChecks.isEmpty(errorMessage)) {
                errorMessage = errorVo.dump();
            }
            MRGSError error = MRGSBillingError.samsung(errorCode, errorMessage);
            notifyProductsFailed(error);
            return;
        }

        List<SamsungProduct> products = new ArrayList<>(productVos.size());
        for (ProductVo productVo : productVos) {
            products.add(new SamsungProduct(productVo));
        }

        // The second list is always empty here.
        notifyProductsLoaded(products, Collections.EMPTY_LIST);
    }

    /**
     * Every path ends in notifyRestored, so callers always get a completion. A missing ErrorVo, a
     * non-zero code, or a null or empty list all produce an empty list and a debug log, never a
     * failure notification.
     */
    private void onGetOwnedProducts(ErrorVo error, ArrayList<OwnedProductVo> ownedProductVos) {
        List<SamsungPurchase> purchases = new ArrayList<>();

        if (error == null) {
            MRGSLog.d("MRGSBilling Unknown error while restore transactions from Samsung Store.");
            notifyRestored(purchases);
            return;
        }

        if (error.getErrorCode() != 0) {
            String message = String.format(Locale.US,
                    "MRGSBilling Error %s onGetOwnedProducts. %d",
                    error.getErrorString(),
                    error.getErrorCode());

            MRGSLog.d(message);
            notifyRestored(purchases);
            return;
        }

        if (ownedProductVos == null || ownedProductVos.isEmpty()) {
            MRGSLog.d("MRGSBilling There are no owned purchases in Samsung Store.");
            notifyRestored(purchases);
            return;
        }

        for (OwnedProductVo ownedProductVo : ownedProductVos) {
            // Each owned item is wrapped as a SamsungOwnedProduct, which the list accepts as a
            // SamsungPurchase, and all of them are reported without filtering.
            purchases.add(new SamsungOwnedProduct(ownedProductVo));
        }
        notifyRestored(purchases);
    }
}
