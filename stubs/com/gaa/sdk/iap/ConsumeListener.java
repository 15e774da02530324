// Stand-in for ONE store's IAP SDK (ConsumeListener; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

import java.util.List;

public interface ConsumeListener {
    void onConsumeResponse(IapResult result, PurchaseData purchase);
}
