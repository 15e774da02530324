// Stand-in for Huawei Mobile Services (HMS Core): this device's HMS state, as the device (or a test) sets it.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability instance = new HuaweiApiAvailability();
    /** Not a Huawei device unless the device's part says otherwise. */
    private static volatile int status = ConnectionResult.SERVICE_MISSING;

    public static HuaweiApiAvailability getInstance() {
        return instance;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return status;
    }

    /** The device's part: whether HMS Core is installed and usable. */
    public static void setStatus(int newStatus) {
        status = newStatus;
    }
}
