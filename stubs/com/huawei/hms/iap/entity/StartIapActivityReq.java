// Stand-in for HMS IAP's StartIapActivityReq (HMS IAP is not served). See com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

public class StartIapActivityReq {
    public static final int TYPE_SUBSCRIBE_MANAGER_ACTIVITY = 2;
    int type;

    public void setType(int type) {
        this.type = type;
    }
}
