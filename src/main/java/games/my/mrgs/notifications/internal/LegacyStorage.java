package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import org.json.JSONObject;

/**
 * Values that earlier versions of the module kept in their own preferences file, and their current
 * place: the module's "pushNotifications" preferences, or the SDK-wide ones for the global value.
 * NotificationCenterImpl moves each value over once.
 */
final class LegacyStorage {
    private static final String LEGACY_FILE = "MRGSNotifications";
    private static final String FILE = "pushNotifications";
    private static final String GLOBAL_FILE = "MRGService";
    private static final String LONG_KEY = "notificationId";
    private static final String GLOBAL_LONG_KEY = "globalNotificationId";
    private static final String JSON_KEY = "notifications";
    private static final String EXTRA_JSON_KEY = "notificationsExtra";

    private LegacyStorage() {
    }

    private static SharedPreferences legacy(Context context) {
        return context.getSharedPreferences(LEGACY_FILE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences current(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static void clear(Context context, String key) {
        legacy(context).edit().remove(key).apply();
    }

    /**
     * An unreadable value gives an empty object.
     */
    private static JSONObject readJson(Context context, String key) {
        try {
            return new JSONObject(legacy(context).getString(key, "{}"));
        } catch (Exception e) {
            MRGSLog.error("MRGSNotifications couldn't read legacy " + key + ", cause: ", e);
            return new JSONObject();
        }
    }

    static boolean hasLegacyLong(Context context) {
        return legacy(context).contains(LONG_KEY);
    }

    static long readLegacyLong(Context context) {
        return legacy(context).getLong(LONG_KEY, 0);
    }

    static void clearLegacyLong(Context context) {
        clear(context, LONG_KEY);
    }

    static void writeLong(Context context, long value) {
        current(context).edit().putLong(LONG_KEY, value).apply();
    }

    static boolean hasLegacyGlobalLong(Context context) {
        return legacy(context).contains(GLOBAL_LONG_KEY);
    }

    static long readLegacyGlobalLong(Context context) {
        return legacy(context).getLong(GLOBAL_LONG_KEY, 0);
    }

    static void clearLegacyGlobalLong(Context context) {
        clear(context, GLOBAL_LONG_KEY);
    }

    static void writeGlobalLong(long value) {
        MRGService.getAppContext().getSharedPreferences(GLOBAL_FILE, Context.MODE_PRIVATE)
                .edit().putLong(GLOBAL_LONG_KEY, value).apply();
    }

    static boolean hasLegacyJson(Context context) {
        return legacy(context).contains(JSON_KEY);
    }

    static JSONObject readLegacyJson(Context context) {
        return readJson(context, JSON_KEY);
    }

    static void clearLegacyJson(Context context) {
        clear(context, JSON_KEY);
    }

    static void writeJson(Context context, JSONObject json) {
        current(context).edit().putString(JSON_KEY, json.toString()).apply();
    }

    static boolean hasLegacyExtraJson(Context context) {
        return legacy(context).contains(EXTRA_JSON_KEY);
    }

    static JSONObject readLegacyExtraJson(Context context) {
        return readJson(context, EXTRA_JSON_KEY);
    }

    static void clearLegacyExtraJson(Context context) {
        clear(context, EXTRA_JSON_KEY);
    }

    static void writeExtraJson(Context context, JSONObject json) {
        current(context).edit().putString(EXTRA_JSON_KEY, json.toString()).apply();
    }
}
