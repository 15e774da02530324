// Stand-in for HMS IAP's IapClientHelper: the result code that the purchase screen returned.
package com.huawei.hms.iap.util;

import android.content.Intent;

public class IapClientHelper {
    /** 60000 is the user's cancel, the answer when the screen returned nothing. */
    public static int parseRespCodeFromIntent(Intent data) {
        return data != null ? data.getIntExtra("returnCode", 60000) : 60000;
    }
}
