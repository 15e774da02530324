// Stand-in for HMS IAP's PurchaseIntentResult (HMS IAP is not served). See com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult extends Result {
    public PurchaseIntentResult(Status status) {
        setStatus(status);
    }
}
