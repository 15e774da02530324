// Stand-in for Huawei Mobile Services (HMS Core): the device's ODID, available only while HMS is.
package com.huawei.hms.opendevice;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.support.api.opendevice.OdidResult;

public class OpenDevice {
    private static volatile String odid;

    /** The device's part: the ODID HMS reports. */
    public static void setOdid(String id) {
        odid = id;
    }

    public static Client getOpenDeviceClient(Context context) {
        return new Client(context);
    }

    public static class Client {
        private final Context context;

        Client(Context context) {
            this.context = context;
        }

        public Task<OdidResult> getOdid() {
            if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) != ConnectionResult.SUCCESS
                    || odid == null) {
                return Task.of(null, new IllegalStateException("HMS Core is not available"));
            }
            return Task.of(new OdidResult(odid), null);
        }
    }
}
