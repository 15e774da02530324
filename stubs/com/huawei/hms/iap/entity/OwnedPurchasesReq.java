// Stand-in for HMS IAP's OwnedPurchasesReq (HMS IAP is not served). See com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    int priceType;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public int getPriceType() {
        return priceType;
    }
}
