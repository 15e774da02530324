// Stand-in for Samsung IAP's PurchaseVo: one payment's record.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {
    private final String itemId;
    private final String paymentId;
    private final String purchaseId;
    private final String purchaseDate;
    private final String passThroughParam;

    public PurchaseVo(String itemId, String paymentId, String purchaseId, String purchaseDate, String passThroughParam) {
        this.itemId = itemId;
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.purchaseDate = purchaseDate;
        this.passThroughParam = passThroughParam;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getVerifyUrl() {
        return "";
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    public boolean isConsumable() {
        return true;
    }
}
