// Stand-in for ONE store's IAP SDK (AcknowledgeParams; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

public class AcknowledgeParams {
    PurchaseData purchaseData;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgeParams params = new AcknowledgeParams();

        public Builder setPurchaseData(PurchaseData data) {
            params.purchaseData = data;
            return this;
        }

        public AcknowledgeParams build() {
            return params;
        }
    }
}
