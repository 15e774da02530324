/*
 * Turns an MRGSPushNotification into an Intent aimed at MRGSLocalNotificationReceiver, carrying
 * its fields as extras. Core fields are always put, while the large icon, payload, custom layout
 * ids and maps, and channel settings are added only when present. A missing extra therefore means
 * the value was unset or could not be resolved. Custom maps hold resource ids that are resolved to
 * strings against the given context before being stored as JSON. isExpired is a separate check on
 * a notification's date.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.MRGSPushNotification;

import java.util.Map;

import resources.ResourceHelper;

abstract class NotificationIntentFactory {

    /**
     * Resolves both key and value as string resource ids. An entry whose key or value doesn't
     * resolve is logged and dropped, so the copy can be smaller than the input. An empty input is
     * returned as the same instance.
     */
    private static MRGSMap resolveResourceMap(Context activity, MRGSMap map) {
        if (map.isEmpty()) return map;

        MRGSMap copy = new MRGSMap();

        for (Map.Entry entry : map.entrySet()) {
            String key = ResourceHelper.resolveString(activity, toResourceId(entry.getKey()));
            if (null == key) {
                MRGSLog.error("MRGSNotification: Couldn't find view by id: " + entry.getKey());
                continue;
            }

            String value = ResourceHelper.resolveString(activity, toResourceId(entry.getValue()));
            if (null == value) {
                MRGSLog.error("MRGSNotification: Couldn't find resources by id: " + entry.getValue());
                continue;
            }

            copy.put(key, value);
        }

        return copy;
    }

    /**
     * Integers pass through and strings are parsed, so "12" gives 12; any other type gives 0.
     */
    private static int toResourceId(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof String) {
            return Integer.parseInt((String) value);
        }
        return 0;
    }

    /**
     * Like resolveResourceMap, but only keys are resolved; values are copied unchanged.
     */
    private static MRGSMap resolveViewMap(Context activity, MRGSMap map) {
        if (map.isEmpty()) return map;

        MRGSMap copy = new MRGSMap();

        for (Map.Entry entry : map.entrySet()) {
            String key = ResourceHelper.resolveString(activity, toResourceId(entry.getKey()));
            if (null == key) {
                MRGSLog.error("MRGSNotification: Couldn't find view by id: " + entry.getKey());
                continue;
            }

            copy.put(key, entry.getValue());
        }

        return copy;
    }

    /**
     * Falls back to the application label when the notification has no title, and to the package
     * name when there is no PackageManager or the lookup throws.
     */
    private static String getNotificationTitle(Context context, MRGSPushNotification notification) {
        String title = notification.getTitle();
        if (null != title) return title;

        // Application name
        String applicationName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            if (null != packageManager) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                CharSequence sequence = packageManager.getApplicationLabel(applicationInfo);
                applicationName = sequence.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return applicationName;
    }

    public static boolean isExpired(MRGSPushNotification notification, long curTimeInSeconds) {
        if (curTimeInSeconds <= 0) {
            // don't have currentTime
            return false;
        }
        long scheduledDateInseconds = notification.getDate().getTime();
        if ((scheduledDateInseconds < curTimeInSeconds) && ((curTimeInSeconds - scheduledDateInseconds) >= (60 * 60 * 24 * 7))) {
            // expired
            return true;
        }
        // invalid response or not expired
        return false;
    }

    public static Intent createIntent(Context context, MRGSPushNotification notification) {

        Intent intent = new Intent(context, MRGSLocalNotificationReceiver.class);

        intent.putExtra("MRGSNotificationId", notification.getId());
        // This extra is never null, because getNotificationTitle always falls back to the label or
        // the package name.
        intent.putExtra("MRGSNotificationTitle", getNotificationTitle(context, notification));
        intent.putExtra("MRGSNotificationMessage", notification.getMessage());
        intent.putExtra("mrgs.notification.icon_small", notification.getIcon());
        intent.putExtra("MRGSNotificationSound", notification.getSound());
        intent.putExtra("MRGSNotificationBadgeNumber", notification.getBadgeNumber());
        intent.putExtra("MRGSNotificationGroupId", notification.getGroupId());
        intent.putExtra("MRGSNotificationGroupMessage", notification.getGroupMessage());
        intent.putExtra("MRGSNotificationGroupTitle", notification.getGroupTitle());
        intent.putExtra("MRGSLargeNotificationChannelVisibility", notification.getVisibility());
        if (notification.getLargeIcon() != null)
            intent.putExtra("mrgs.notification.icon_large", notification.getLargeIcon());

        // copy payload
        MRGSMap developerPayload = notification.getDeveloperPayload();
        // The payload travels as a JSON string and is left out when null or empty.
        if (null != developerPayload && !developerPayload.isEmpty())
            intent.putExtra("MRGSNotificationDeveloperPayload", developerPayload.asJsonString());

        // custom content
        String customViewId = ResourceHelper.resolveString(context, notification.getCustomViewId());
        if (null != customViewId)
            intent.putExtra("mrgs.notification.custom.view_id", customViewId);

        String counterId = ResourceHelper.resolveString(context, notification.getCustomGroupCounterId());
        if (null != counterId)
            intent.putExtra("mrgs.notification.custom.group_counter_id", counterId);

        {
            MRGSMap customImage = notification.getCustomImage();
            // Resolved through resolveResourceMap before serialization, so the JSON holds resolved
            // strings for both keys and values.
            if (customImage.size() > 0)
                intent.putExtra("mrgs.notification.custom.image", resolveResourceMap(context, customImage).asJsonString());
        }

        {
            MRGSMap customText = notification.getCustomText();
            if (customText.size() > 0)
                intent.putExtra("mrgs.notification.custom.text", resolveResourceMap(context, customText).asJsonString());
        }

        {
            MRGSMap customTextStrings = notification.getCustomTextStrings();
            if (customTextStrings.size() > 0)
                intent.putExtra("mrgs.notification.custom.text_strings", resolveViewMap(context, customTextStrings).asJsonString());
        }

        // channel parameters
        if (notification.getChannelId() != null)
            intent.putExtra("MRGSLargeNotificationChannelId", notification.getChannelId());
        if (notification.getChannelName() != null)
            intent.putExtra("MRGSLargeNotificationChannelName", notification.getChannelName());
        if (notification.getChannelGroupId() != null)
            intent.putExtra("MRGSLargeNotificationChannelGroupId", notification.getChannelGroupId());
        if (notification.getChannelGroupName() != null)
            intent.putExtra("MRGSLargeNotificationChannelGroupName", notification.getChannelGroupName());

        return intent;
    }
}
