// Stand-in for ONE store's IAP SDK (com.gaa.sdk.iap; the SDK is not served, and the store's billing
// is not here): a store whose catalogue is what the launcher or a test registers in `products`;
// it owns nothing, and every purchase flow ends cancelled by the user, so nothing is paid.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurchaseClient {
    /** The store's catalogue. */
    /** The action of ONE store's subscription screen. */
    public static final String ACTION_MANAGE_SUBSCRIPTION = "com.gaa.sdk.iap.MANAGE_SUBSCRIPTION";
    public static final List<ProductDetail> products = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }

    private static IapResult ok() {
        return new IapResult(IapResult.RESULT_OK, "");
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        ready = true;
        stateListener.onSetupFinished(ok());
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void getStoreInfoAsync(StoreInfoListener storeInfoListener) {
        storeInfoListener.onStoreInfoResponse(ok(), "ONESTORE");
    }

    /** Opens ONE store's subscription screen (ACTION_MANAGE_SUBSCRIPTION). */
    public void launchManageSubscription(Activity activity, PurchaseData purchaseData) {
        activity.startActivity(new android.content.Intent(ACTION_MANAGE_SUBSCRIPTION));
    }

    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        resultListener.onResponse(ok());
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        List<ProductDetail> found = new ArrayList<>();
        for (ProductDetail detail : products) {
            if (params.productIdList.contains(detail.getProductId())) {
                found.add(detail);
            }
        }
        detailsListener.onProductDetailsResponse(ok(), found);
    }

    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        listener.onPurchasesUpdated(new IapResult(IapResult.RESULT_USER_CANCELED, "Purchase cancelled"), null);
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        consumeListener.onConsumeResponse(new IapResult(IapResult.RESULT_ITEM_NOT_OWNED, "Item not owned"), params.purchaseData);
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
        acknowledgeListener.onAcknowledgeResponse(new IapResult(IapResult.RESULT_ITEM_NOT_OWNED, "Item not owned"), params.purchaseData);
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener purchasesListener) {
        purchasesListener.onPurchasesResponse(ok(), new ArrayList<>());
    }
}
