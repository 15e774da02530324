// Stand-in for ONE store's IAP SDK (PurchaseFlowParams; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    String productId;
    String productType;
    int quantity;
    String developerPayload;
    String gameUserId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final PurchaseFlowParams params = new PurchaseFlowParams();

        public Builder setProductId(String id) {
            params.productId = id;
            return this;
        }

        public Builder setProductType(String type) {
            params.productType = type;
            return this;
        }

        public Builder setQuantity(int quantity) {
            params.quantity = quantity;
            return this;
        }

        public Builder setDeveloperPayload(String payload) {
            params.developerPayload = payload;
            return this;
        }

        public Builder setGameUserId(String userId) {
            params.gameUserId = userId;
            return this;
        }

        public PurchaseFlowParams build() {
            return params;
        }
    }
}
