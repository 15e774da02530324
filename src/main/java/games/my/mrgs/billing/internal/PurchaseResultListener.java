/*
 * Receives a purchase result code together with the Huawei PurchaseResultInfo for that purchase.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

public interface PurchaseResultListener {
    void onPurchaseResult(int resultCode, PurchaseResultInfo inappPurchaseData);
}
