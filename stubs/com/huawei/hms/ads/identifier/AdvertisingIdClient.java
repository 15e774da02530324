// Stand-in for Huawei Mobile Services (HMS Core): the OAID, available only while HMS is.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info info;

    /** The device's part: the OAID HMS reports and its limit-tracking flag. */
    public static void setInfo(String id, boolean limitAdTracking) {
        info = id != null ? new Info(id, limitAdTracking) : null;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) != ConnectionResult.SUCCESS
                || info == null) {
            throw new IOException("HMS Core is not available");
        }
        return info;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
