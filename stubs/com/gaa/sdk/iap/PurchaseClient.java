// Stand-in for ONE store's IAP SDK (com.gaa.sdk.iap; the SDK is not served, and the store's billing
// is not here): a store whose catalogue is what the launcher or a test registers in `products`;
// its payment step answers that the user cancelled, so nothing is paid and nothing is owned. What a
// payment step does pay stays owned until it is consumed.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurchaseClient {
    /** The store's catalogue. */
    /** The action of ONE store's subscription screen. */
    public static final String ACTION_MANAGE_SUBSCRIPTION = "com.gaa.sdk.iap.MANAGE_SUBSCRIPTION";
    public static final List<ProductDetail> products = new CopyOnWriteArrayList<>();
    /** The user's purchases: paid, and not yet consumed. */
    public static final List<PurchaseData> owned = new CopyOnWriteArrayList<>();
    /** The store's payment step; on this machine the user cancels. */
    public static volatile PaymentStep paymentStep = params -> null;

    /** The payment sheet: the order id of what the user paid for, or null when nothing is paid. */
    public interface PaymentStep {
        String pay(PurchaseFlowParams params);
    }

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
        String orderId = paymentStep.pay(params);
        if (orderId == null) {
            listener.onPurchasesUpdated(new IapResult(IapResult.RESULT_USER_CANCELED, "Purchase cancelled"), null);
            return ok();
        }
        PurchaseData purchase = purchase(orderId, params);
        owned.add(purchase);
        listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
        return ok();
    }

    /** A paid purchase of the flow's product, in state 0 (purchased), not yet acknowledged. */
    private static PurchaseData purchase(String orderId, PurchaseFlowParams params) {
        try {
            return new PurchaseData(new JSONObject().put("orderId", orderId).put("productId", params.productId)
                    .put("productType", params.productType).put("developerPayload", params.developerPayload)
                    .put("quantity", params.quantity).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString()).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The owned purchase with the given one's token, or null. */
    private static PurchaseData find(PurchaseData purchase) {
        for (PurchaseData p : owned) {
            if (p.getPurchaseToken().equals(purchase.getPurchaseToken())) {
                return p;
            }
        }
        return null;
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        PurchaseData found = find(params.purchaseData);
        boolean consumed = found != null && owned.remove(found);
        consumeListener.onConsumeResponse(consumed ? ok() : new IapResult(IapResult.RESULT_ITEM_NOT_OWNED, "Item not owned"), params.purchaseData);
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
        PurchaseData found = find(params.purchaseData);
        if (found == null) {
            acknowledgeListener.onAcknowledgeResponse(new IapResult(IapResult.RESULT_ITEM_NOT_OWNED, "Item not owned"), params.purchaseData);
            return;
        }
        try {
            PurchaseData acknowledged = new PurchaseData(new JSONObject(found.getOriginalJson()).put("acknowledgeState", 1).toString(), "");
            owned.set(owned.indexOf(found), acknowledged);
            acknowledgeListener.onAcknowledgeResponse(ok(), acknowledged);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The owned purchases of the type ("inapp" or "subscription"). */
    public void queryPurchasesAsync(String productType, QueryPurchasesListener purchasesListener) {
        List<PurchaseData> found = new ArrayList<>();
        for (PurchaseData p : owned) {
            if (productType.equals(p.productType())) {
                found.add(p);
            }
        }
        purchasesListener.onPurchasesResponse(ok(), found);
    }
}
