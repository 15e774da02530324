// Stand-in for HMS IAP's ProductInfoReq (HMS IAP is not served). See com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq {
    int priceType;
    List<String> productIds;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
