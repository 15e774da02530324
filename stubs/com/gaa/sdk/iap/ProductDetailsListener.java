// Stand-in for ONE store's IAP SDK (ProductDetailsListener; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

import java.util.List;

public interface ProductDetailsListener {
    void onProductDetailsResponse(IapResult result, List<ProductDetail> products);
}
