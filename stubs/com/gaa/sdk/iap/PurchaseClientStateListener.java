// Stand-in for ONE store's IAP SDK (PurchaseClientStateListener; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult result);
    void onServiceDisconnected();
}
