// Stand-in for ONE store's IAP SDK (AcknowledgeListener; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

import java.util.List;

public interface AcknowledgeListener {
    void onAcknowledgeResponse(IapResult result, PurchaseData purchase);
}
