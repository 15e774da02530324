/*
 * Adds identifying parameters to metric events by rebuilding each one through toBuilder, so the
 * originals are left untouched. attachUserInfo adds user, locale and app-version fields and calls
 * its consumer right away. attachDeviceIds waits for the OpenUDID callback and only then hands the
 * enriched list to its consumer.
 */
package mrgs.metrics;

import app.device.DeviceUtils;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import server.AppInfo;
import storage.StringUtils;

abstract class EventEnricher {
    /**
     * The consumer is called from inside the getOpenUDID callback, so callers get the result
     * asynchronously. The ids are read once there and shared by every event in the list.
     */
    public static void attachDeviceIds(final List list, final Consumer consumer) {
        MRGSDevice.getInstance().getOpenUDID(response -> {
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            String advertisingId = DeviceUtils.getAdvertisingId();
            String vendorId = DeviceUtils.getVendorIdentifier();
            String appsflyerId = service.getIdentifier2();
            List list2 = new ArrayList();
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                MetricEvent event = (MetricEvent) iterator.next();
                // withParam drops null values, so an id that is unavailable leaves its key absent
                // rather than storing null.
                MetricEvent.Builder builder = event.toBuilder().withParam("deviceId", response).withParam("idfa", advertisingId).withParam("idfv", vendorId);

                if (StringUtils.isNotEmpty(appsflyerId)) {
                    builder.withParam("appsflyerId", appsflyerId);
                }

                list2.add(builder.build());
            }

            consumer.accept(list2);
        });
    }

    public static void attachUserInfo(MetricEvent event, Consumer consumer) {
        consumer.accept(event.toBuilder().withParam("userId", MRGSUsers.getInstance().getCurrentUserId()).withParam("mygamesUserId", MyGamesUtils.retrieveUserId()).withParam("country", MRGSDevice.getInstance().getCountry()).withParam("language", MRGSDevice.getInstance().getLanguage()).withParam("appVersion", AppInfo.getInstance().getVersionName()).withParam("appBuild", AppInfo.getInstance().getVersionCode()).build());
    }
}
