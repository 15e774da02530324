// Stand-in for HMS IAP's client (HMS IAP is not served, and Huawei's billing is not here): ready only
// where the device has HMS Core (see HuaweiApiAvailability); its catalogue is what the launcher or a
// test registers in `products`; it owns nothing, and a purchase goes through a purchase screen that
// this device doesn't have, whose result (none, so cancelled) the app reads back: nothing is paid.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IapClient {
    /** The store's catalogue. */
    public static final List<ProductInfo> products = new CopyOnWriteArrayList<>();
    /** The action of the HMS purchase screen. */
    public static final String ACTION_PAY = "com.huawei.hms.iap.PAY";
    /** The action of HMS IAP's own screens (subscriptions and the like). */
    public static final String ACTION_MANAGE = "com.huawei.hms.iap.MANAGE";

    private final Context context;

    IapClient(Context context) {
        this.context = context;
    }

    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
        int IN_APP_NONCONSUMABLE = 1;
        int IN_APP_SUBSCRIPTION = 2;
    }

    private boolean hmsAvailable() {
        return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public void enablePendingPurchase() {
    }

    public Task<IsEnvReadyResult> isEnvReady(boolean showLogin) {
        if (!hmsAvailable()) {
            return Task.of(null, new IllegalStateException("HMS Core is not available on this device"));
        }
        return Task.of(new IsEnvReadyResult(0, Status.SUCCESS), null);
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq request) {
        List<ProductInfo> found = new ArrayList<>();
        for (ProductInfo info : products) {
            if (info.getPriceType() == request.getPriceType() && request.getProductIds().contains(info.getProductId())) {
                found.add(info);
            }
        }
        return Task.of(new ProductInfoResult(found), null);
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq request) {
        Intent screen = new Intent(ACTION_PAY).putExtra("productId", request.getProductId());
        return Task.of(new PurchaseIntentResult(new Status(0, "success", screen)), null);
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        info.setReturnCode(IapClientHelper.parseRespCodeFromIntent(data));
        if (data != null) {
            info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
            info.setInAppDataSignature(data.getStringExtra("inAppPurchaseDataSignature"));
            info.setErrMsg(data.getStringExtra("errMsg"));
        }
        return info;
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq request) {
        return Task.of(new OwnedPurchasesResult(), null);
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq request) {
        return Task.of(null, new IllegalStateException("The purchase is not owned"));
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq request) {
        return Task.of(new StartIapActivityResult(request), null);
    }
}
