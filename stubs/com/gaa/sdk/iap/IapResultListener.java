// Stand-in for ONE store's IAP SDK (IapResultListener; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

import java.util.List;

public interface IapResultListener {
    void onResponse(IapResult result);
}
