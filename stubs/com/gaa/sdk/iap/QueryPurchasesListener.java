// Stand-in for ONE store's IAP SDK (QueryPurchasesListener; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

import java.util.List;

public interface QueryPurchasesListener {
    void onPurchasesResponse(IapResult result, List<PurchaseData> purchases);
}
