// Stand-in for HMS IAP's IsEnvReadyResult (HMS IAP is not served). See com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class IsEnvReadyResult extends Result {
    private final int returnCode;

    public IsEnvReadyResult(int returnCode, Status status) {
        this.returnCode = returnCode;
        setStatus(status);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getCarrierId() {
        return "";
    }
}
