// Stand-in for ONE store's IAP SDK (ProductDetailsParams; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

import java.util.List;

public class ProductDetailsParams {
    List<String> productIdList;
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ProductDetailsParams params = new ProductDetailsParams();

        public Builder setProductIdList(List<String> ids) {
            params.productIdList = ids;
            return this;
        }

        public Builder setProductType(String type) {
            params.productType = type;
            return this;
        }

        public ProductDetailsParams build() {
            return params;
        }
    }
}
