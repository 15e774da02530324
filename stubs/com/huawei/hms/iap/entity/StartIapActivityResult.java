// Stand-in for HMS IAP's StartIapActivityResult (HMS IAP is not served). See com.huawei.hms.iap.IapClient.
package com.huawei.hms.iap.entity;

import android.app.Activity;

/** The HMS subscription screen, which this device doesn't have: starting it does nothing. */
public class StartIapActivityResult {
    public void startActivity(Activity activity) {
    }
}
