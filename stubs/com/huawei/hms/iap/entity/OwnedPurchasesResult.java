// Stand-in for HMS IAP's OwnedPurchasesResult (HMS IAP is not served). See com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

import java.util.ArrayList;
import java.util.List;

/** What the user owns: the item ids, purchase data and signatures of the owned purchases. */
public class OwnedPurchasesResult extends Result {
    private final List<String> itemList = new ArrayList<>();
    private final List<String> inAppPurchaseDataList = new ArrayList<>();
    private final List<String> inAppSignature = new ArrayList<>();

    public List<String> getItemList() {
        return itemList;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }
}
