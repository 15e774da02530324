/*
 * Keeps notification reporting state in the "pushNotifications" SharedPreferences file, which
 * PushTokenInfoStorage also uses under a different key. Click and delivery ids are sent through
 * MRGSTransferManager when AppInfo has a user id, and are saved under fixed keys otherwise.
 * Display errors are reported as a metric plus an optional tracker event, or saved when there is
 * no user id. The has, get and clear accessors let a caller pick up saved values and remove them
 * once handled. Each key holds only the latest value, because every save overwrites it.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.tornerio.config.ConfigProvider;
import app.tornerio.config.MRGSConfig;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.tracker.MRGSTracker;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONException;
import org.json.JSONObject;

import server.AppInfo;
import storage.StringUtils;

abstract class NotificationPrefs {
    private static final String logTag = "J";

    /**
     * True only when a config is loaded and it enables notification logs; this gates the tracker
     * event, not the metric.
     */
    private static boolean isTrackerAvailable() {
        MRGSConfig config = ConfigProvider.getInstance().getConfig();
        return (config != null) && config.isSendNotificationsLogsEnabled();
    }

    /**
     * Uses the global app context, so it throws when MRGService.getAppContext is null;
     * saveClickNotificationId checks for that first.
     */
    private static SharedPreferences getAppPrefs() {
        return MRGService.getAppContext()
                .getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
    }

    private static void removeKey(Context context, String name) {
        getPrefs(context)
                .edit()
                .remove(name)
                .apply();
    }

    static void clearClickNotificationId(Context context) {
        removeKey(context, "click.notificationId");
    }

    static void clearLocalError(Context context) {
        removeKey(context, "localNotificationErrorKey");
    }

    static void clearPendingNotificationId(Context context) {
        removeKey(context, "pending.notificationId");
    }

    static void clearRemoteError(Context context) {
        removeKey(context, "remoteNotificationErrorKey");
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON; the
     * stored value stays until clearLocalError.
     */
    static JSONObject getLocalErrorJson(Context context) {
        String value = getPrefs(context).getString("localNotificationErrorKey", null);
        if (StringUtils.isEmpty(value)) return null;

        try {
            return new JSONObject(value);
        } catch (Exception e) {
            MRGSLog.error(logTag + " couldn't read local notification show error, cause: ", e);
            return null;
        }
    }

    /**
     * Returns 0 when no id is stored; use hasClickNotificationId to tell that apart from a stored
     * 0.
     */
    static long getClickNotificationId(Context context) {
        return getPrefs(context).getLong("click.notificationId", 0);
    }

    static long getPendingNotificationId(Context context) {
        return getPrefs(context).getLong("pending.notificationId", 0);
    }

    static JSONObject getRemoteErrorJson(Context context) {
        String value = getPrefs(context).getString("remoteNotificationErrorKey", null);
        if (StringUtils.isEmpty(value)) return null;

        try {
            return new JSONObject(value);
        } catch (Exception e) {
            MRGSLog.error(logTag + " couldn't read remote notification show error, cause: ", e);
            return null;
        }
    }

    static boolean hasClickNotificationId(Context context) {
        return getPrefs(context).contains("click.notificationId");
    }

    static boolean hasLocalError(Context context) {
        return getPrefs(context).contains("localNotificationErrorKey");
    }

    static boolean hasPendingNotificationId(Context context) {
        return getPrefs(context).contains("pending.notificationId");
    }

    static boolean hasRemoteError(Context context) {
        return getPrefs(context).contains("remoteNotificationErrorKey");
    }

    /**
     * With no user id yet, the id is stored instead of sent, and a second click before a user id
     * exists overwrites the first. Otherwise the request carries the action in its GET part and
     * the id in its POST part.
     */
    static void sendClickNotification(long id) {
        AppInfo appInfo = AppInfo.getInstance();
        if (TextUtils.isEmpty(appInfo.getUserId())) {
            MRGSLog.d(logTag + " save clickPushNotification with id: " + id);
            saveClickNotificationId(id);
        } else {
            MRGSMap requestPrototype = new MRGSMap();
            requestPrototype.put("GET", new MRGSMap("action", "clickPushNotification"));
            requestPrototype.put("POST", new MRGSMap("pushArtikulId", id));

            MRGSLog.d(logTag + " send clickPushNotification with id: " + id);

            MRGSTransferManager.send(requestPrototype);
        }
    }

    private static void saveClickNotificationId(long id) {
        // Nothing is stored when the app context is null.
        if (MRGService.getAppContext() != null) {
            getAppPrefs()
                    .edit()
                    .putLong("click.notificationId", id)
                    .apply();
        }
    }

    private static void saveLocalError(Context context, JSONObject error) {
        getPrefs(context)
                .edit()
                .putString("localNotificationErrorKey", error.toString())
                .apply();
    }

    private static void savePendingNotificationId(Context context, long id) {
        getPrefs(context)
                .edit()
                .putLong("pending.notificationId", id)
                .apply();
    }

    private static void saveRemoteError(Context context, JSONObject error) {
        removeKey(context, "remoteNotificationErrorKey");
        getPrefs(context)
                .edit()
                .putString("remoteNotificationErrorKey", error.toString())
                .apply();
    }

    /**
     * With a user id, records the metric and, if enabled, a tracker event built from the error's
     * fields. The local and remote variants differ in the last metric argument, 0 here and 1
     * there. A JSONException from converting the error is logged after the metric has already been
     * recorded.
     */
    static void sendLocalNotificationError(Context context, JSONObject error) {
        if (error == null) return;

        AppInfo appInfo = AppInfo.getInstance();
        if (StringUtils.isNotEmpty(appInfo.getUserId())) {
            MRGSLog.d(logTag + " send local notification show error to server: " + error);
            try {
                MRGSMetrics.addMetric(-24,
                        0,
                        0,
                        0
                );
                if (isTrackerAvailable()) {
                    MRGSTracker.trackEvent("notificationTrackingError", MRGSJson.toHashMap(error));
                }
            } catch (JSONException e) {
                MRGSLog.error(logTag + " couldn't send local notification show error to server, cause: ", e);
            }
        } else {
            MRGSLog.d(logTag + " save local notification show error: " + error);

            // Kept for later while there is no user id; a newer error replaces an older one.
            saveLocalError(context, error);
        }
    }

    /**
     * Same send-or-store choice as sendClickNotification, under the pending key. It stores through
     * the given context, so unlike the click variant it does not depend on the global app context.
     */
    public static void sendNotificationDelivered(Context context, long id) {
        AppInfo appInfo = AppInfo.getInstance();
        if (TextUtils.isEmpty(appInfo.getUserId())) {
            MRGSLog.d(logTag + " save PushNotificationDidDelivered with id: " + id);
            savePendingNotificationId(context, id);
        } else {
            MRGSMap requestPrototype = new MRGSMap();
            requestPrototype.put("GET", new MRGSMap("action", "PushNotificationDidDelivered"));
            requestPrototype.put("POST", new MRGSMap("pushArtikulId", id));

            MRGSLog.d(logTag + " send PushNotificationDidDelivered with id: " + id);

            MRGSTransferManager.send(requestPrototype);
        }
    }

    /**
     * Mirrors sendLocalNotificationError under the remote key, passing 1 as the last metric
     * argument.
     */
    public static void sendRemoteNotificationError(Context context, JSONObject error) {
        if (error == null) return;

        AppInfo appInfo = AppInfo.getInstance();
        if (StringUtils.isNotEmpty(appInfo.getUserId())) {
            MRGSLog.d(logTag + " send remote notification show error to server: " + error);
            try {
                MRGSMetrics.addMetric(-24,
                        0,
                        0,
                        1);
                if (isTrackerAvailable()) {
                    MRGSTracker.trackEvent("notificationTrackingError", MRGSJson.toHashMap(error));
                }
            } catch (JSONException e) {
                MRGSLog.error(logTag + " couldn't send remote notification show error to server, cause: ", e);
            }
        } else {
            MRGSLog.d(logTag + " save remote notification show error: " + error);

            saveRemoteError(context, error);
        }
    }
}
