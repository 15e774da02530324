// Stand-in for ONE store's IAP SDK (ConsumeParams; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

public class ConsumeParams {
    PurchaseData purchaseData;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseData(PurchaseData data) {
            params.purchaseData = data;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
