// Stand-in for ONE store's IAP SDK (StoreInfoListener; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

import java.util.List;

public interface StoreInfoListener {
    void onStoreInfoResponse(IapResult result, String storeCode);
}
