/*
 * Adds device, session, user, app and SDK fields to an event JSON object, then passes that same
 * object to the caller's callback. All the writes run inside the callback of the device identifier
 * lookup, so the fields may be added only after enrich has returned, depending on when that lookup
 * answers. Each key is written with put, which overwrites an existing key of the same name; in
 * org.json, a null value removes the key.
 */
package games.my.mrgs.tracker;

import app.device.DeviceUtils;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.AppInfoImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.utils.optional.Consumer;

import storage.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import server.AppInfo;

/**
 * Has only a static member and is declared abstract, so callers use enrich directly rather than
 * creating an instance.
 */
abstract class EventEnricher {

    /**
     * eventMsg is changed in place and is not copied, so the callback receives the caller's own
     * object with the fields added.
     */
    public static void enrich(JSONObject eventMsg, Consumer<JSONObject> callback) {
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            try {
                eventMsg.put("deviceId", deviceId);
                eventMsg.put("sessionId", ((AppInfoImpl) AppInfo.getInstance()).getSessionId());
                eventMsg.put("userId", MRGSUsers.getInstance().getCurrentUserId());
                eventMsg.put("mygamesUserId", MyGamesUtils.retrieveUserId());
                eventMsg.put("idfa", DeviceUtils.getAdvertisingId());
                eventMsg.put("idfv", DeviceUtils.getVendorIdentifier());
                eventMsg.put("country", MRGSDevice.getInstance().getCountry());
                eventMsg.put("language", MRGSDevice.getInstance().getLanguage());
                eventMsg.put("appVersion", AppInfo.getInstance().getVersionName());
                eventMsg.put("appBuild", AppInfo.getInstance().getVersionCode());
                // The timestamp is taken when the identifier lookup answers, not when the caller
                // built eventMsg.
                eventMsg.put("eventTime", MRGSUtils.getCurrentTime());
                eventMsg.put("systemVersion", MRGSDevice.getInstance().getSystemVersion());
                eventMsg.put("mrgsSDKVersion", "6.38.4:11443");

                // This key is written only when the identifier is non-empty, so consumers must
                // treat it as optional.
                String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getIdentifier2();
                if (StringUtils.isNotEmpty(appsFlyerId)) {
                    eventMsg.put("appsflyerId", appsFlyerId);
                }
                callback.accept(eventMsg);

            } catch (JSONException e) {
                // On failure the callback is not invoked, so the event is dropped after this log
                // line.
                MRGSLog.error("MRGSTracker#enrich event failed, cause: " + e);
            }
        });
    }
}
