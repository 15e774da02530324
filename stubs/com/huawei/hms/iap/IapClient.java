// Stand-in for HMS IAP's client (HMS IAP is not served, and Huawei's billing is not here): ready only
// where the device has HMS Core (see HuaweiApiAvailability); its catalogue is what the launcher or a
// test registers in `products`; a purchase goes through a purchase screen whose payment step
// (`payment`) pays nothing on this device, so the screen answers cancelled and nothing is owned. A
// purchase that was paid is owned until it is consumed.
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

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class IapClient {
    /** The store's catalogue. */
    public static final List<ProductInfo> products = new CopyOnWriteArrayList<>();
    /** The action of the HMS purchase screen. */
    public static final String ACTION_PAY = "com.huawei.hms.iap.PAY";
    /** The action of HMS IAP's own screens (subscriptions and the like). */
    public static final String ACTION_MANAGE = "com.huawei.hms.iap.MANAGE";

    /** The purchase screen's payment step: the order id of what the user paid for the product, or null. */
    public interface Payment {
        String pay(String productId, int priceType);
    }

    /** This device has no way to pay: the user pays nothing. */
    public static volatile Payment payment = (productId, priceType) -> null;
    /** The paid purchases that were not consumed, as their purchase data. */
    private static final List<JSONObject> owned = new CopyOnWriteArrayList<>();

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
        Intent screen = new Intent(ACTION_PAY).putExtra("productId", request.getProductId())
                .putExtra("priceType", request.getPriceType()).putExtra("developerPayload", request.getDeveloperPayload());
        return Task.of(new PurchaseIntentResult(new Status(0, "success", screen)), null);
    }

    /**
     * What the purchase screen started by this intent returns: with a payment, the purchase is owned
     * and its data and signature come back with code 0; without one, the user's cancel (60000).
     */
    public static Intent purchaseScreenResult(Intent screen) {
        String productId = screen.getStringExtra("productId");
        int priceType = screen.getIntExtra("priceType", 0);
        String orderId = payment.pay(productId, priceType);
        if (orderId == null) {
            return new Intent().putExtra("returnCode", 60000);
        }
        try {
            JSONObject data = new JSONObject().put("productId", productId).put("priceType", priceType)
                    .put("orderId", orderId).put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", screen.getStringExtra("developerPayload"));
            owned.add(data);
            return new Intent().putExtra("returnCode", 0).putExtra("inAppPurchaseData", data.toString())
                    .putExtra("inAppPurchaseDataSignature", sign(data.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's signature of a purchase's data (a SHA-256 digest, Base64). */
    private static String sign(String data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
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
        OwnedPurchasesResult result = new OwnedPurchasesResult();
        for (JSONObject data : owned) {
            if (data.optInt("priceType") == request.getPriceType()) {
                result.getItemList().add(data.optString("productId"));
                result.getInAppPurchaseDataList().add(data.toString());
                result.getInAppSignature().add(sign(data.toString()));
            }
        }
        return Task.of(result, null);
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq request) {
        for (JSONObject data : owned) {
            if (data.optString("purchaseToken").equals(request.getPurchaseToken()) && owned.remove(data)) {
                return Task.of(new ConsumeOwnedPurchaseResult(0, "success"), null);
            }
        }
        return Task.of(null, new IllegalStateException("The purchase is not owned"));
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq request) {
        return Task.of(new StartIapActivityResult(request), null);
    }
}
