// Stand-in for HMS IAP's StartIapActivityResult (HMS IAP is not served). See com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.iap.IapClient;

/** Starts the HMS screen of the request's type (IapClient.ACTION_MANAGE with the type). */
public class StartIapActivityResult {
    private final int type;

    public StartIapActivityResult(StartIapActivityReq request) {
        this.type = request.type;
    }

    public void startActivity(Activity activity) {
        activity.startActivity(new Intent(IapClient.ACTION_MANAGE).putExtra("type", type));
    }
}
