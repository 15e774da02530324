/*
 * Stores a PushTokenInfo as JSON text under one key in the shared "pushNotifications" preferences
 * and rebuilds it from there.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import org.json.JSONObject;

import storage.StringUtils;

abstract class PushTokenInfoStorage {
    private static SharedPreferences getPrefs() {
        return MRGService.getAppContext()
                .getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
    }

    public static void clearTokenInfo() {
        if (MRGService.getAppContext() != null) {
            getPrefs()
                    .edit()
                    .remove("pushTokenInfo")
                    .apply();
        }
    }

    /**
     * Returns null when nothing is stored, or when parsing the JSON or building the PushTokenInfo
     * throws; an unreadable value is left stored.
     */
    public static PushTokenInfo loadTokenInfo() {
        String value = getPrefs().getString("pushTokenInfo", null);
        if (StringUtils.isEmpty(value)) return null;

        try {
            return new PushTokenInfo(new JSONObject(value));
        } catch (Exception e) {
            MRGSLog.error("MRGSNotifications: couldn't restore push token info, cause: ", e);
            return null;
        }
    }

    /**
     * Does nothing when there is no app context yet; otherwise overwrites the previously stored
     * info.
     */
    public static void saveTokenInfo(PushTokenInfo info) {
        if (MRGService.getAppContext() != null) {
            getPrefs()
                    .edit()
                    .putString("pushTokenInfo", info.toJson().toString())
                    .apply();
        }
    }
}
