// Stand-in for Samsung IAP's IapHelper (the Galaxy Store's billing is not here): it answers with the
// products registered on it, owns what was paid and not consumed, and its payment sheet cancels
// every payment, so nothing is paid unless a test puts a sheet that pays in its place.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IapHelper {
    /** What the user does on the payment sheet: the purchase he paid for, or null when he cancels. */
    public interface PaymentSheet {
        PurchaseVo pay(String itemId, String passThroughParam);
    }

    private static final IapHelper instance = new IapHelper();
    /** The store's catalogue, as the launcher or a test registers it. */
    public static final List<ProductVo> products = new ArrayList<>();
    /** What the user paid for and was not consumed. */
    public static final List<OwnedProductVo> owned = new CopyOnWriteArrayList<>();
    public static PaymentSheet paymentSheet = (itemId, passThroughParam) -> null;
    private HelperDefine.OperationMode mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    public static IapHelper getInstance(Context context) {
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    public HelperDefine.OperationMode getOperationMode() {
        return mode;
    }

    public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        listener.onGetProducts(new ErrorVo(0, ""), new ArrayList<>(products));
    }

    /** type "all" lists every owned item, else those of the type. */
    public void getOwnedList(String type, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> list = new ArrayList<>();
        for (OwnedProductVo item : owned) {
            if ("all".equals(type) || item.getType().equals(type)) {
                list.add(item);
            }
        }
        listener.onGetOwnedProducts(new ErrorVo(0, ""), list);
    }

    /** purchaseIds: comma-separated; each owned consumable among them is no longer owned. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<ConsumeVo> consumed = new ArrayList<>();
        List<String> ids = Arrays.asList(purchaseIds.split(","));
        for (OwnedProductVo item : owned) {
            if (item.getIsConsumable() && ids.contains(item.getPurchaseId()) && owned.remove(item)) {
                consumed.add(new ConsumeVo(item.getPurchaseId()));
            }
        }
        listener.onConsumePurchasedItems(consumed.isEmpty() ? new ErrorVo(-1, "Nothing owned to consume") : new ErrorVo(0, ""), consumed);
    }

    /** Code 1 is the user's cancel; a paid item is owned until it is consumed. */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        PurchaseVo paid = paymentSheet.pay(itemId, passThroughParam);
        if (paid == null) {
            listener.onPayment(new ErrorVo(1, "Payment cancelled"), null);
            return;
        }
        String type = "item";
        for (ProductVo product : products) {
            if (product.getItemId().equals(itemId)) {
                type = product.getType();
            }
        }
        owned.add(new OwnedProductVo(itemId, type, paid.getPaymentId(), paid.getPurchaseId(), paid.getPurchaseDate(), passThroughParam));
        listener.onPayment(new ErrorVo(0, ""), paid);
    }
}
