// Stand-in for Samsung IAP's OwnedProductVo: an item the user paid for and has not consumed.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends PurchaseVo {
    private final String type;

    public OwnedProductVo(String itemId, String type, String paymentId, String purchaseId, String purchaseDate, String passThroughParam) {
        super(itemId, paymentId, purchaseId, purchaseDate, passThroughParam);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean getIsConsumable() {
        return "item".equals(type);
    }
}
