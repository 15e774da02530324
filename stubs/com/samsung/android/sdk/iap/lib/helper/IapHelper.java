// Stand-in for Samsung IAP's IapHelper (the Galaxy Store's billing is not here): it answers with the
// products registered on it, owns nothing, and every payment ends cancelled, so nothing is paid.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;
import java.util.List;

public final class IapHelper {
    private static final IapHelper instance = new IapHelper();
    /** The store's catalogue, as the launcher or a test registers it. */
    public static final List<ProductVo> products = new ArrayList<>();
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

    public void getOwnedList(String type, OnGetOwnedListListener listener) {
        listener.onGetOwnedProducts(new ErrorVo(0, ""), new ArrayList<>());
    }

    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        listener.onConsumePurchasedItems(new ErrorVo(-1, "Nothing owned to consume"), new ArrayList<>());
    }

    /** Code 1 is the user's cancel. */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        listener.onPayment(new ErrorVo(1, "Payment cancelled"), null);
    }
}
