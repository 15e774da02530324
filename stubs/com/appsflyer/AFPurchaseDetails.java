// Stand-in for the AppsFlyer SDK: a purchase to validate (its type, token and product).
package com.appsflyer;

public class AFPurchaseDetails {
    private final AFPurchaseType purchaseType;
    private final String purchaseToken;
    private final String productId;

    public AFPurchaseDetails(AFPurchaseType purchaseType, String purchaseToken, String productId) {
        this.purchaseType = purchaseType;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
    }

    public AFPurchaseType getPurchaseType() {
        return purchaseType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "AFPurchaseDetails{" + purchaseType + ", " + productId + ", " + purchaseToken + "}";
    }
}
