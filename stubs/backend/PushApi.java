// The push part of the MRGS back-end stand-in (see MrgsBackend): the devices' push tokens and the
// reports of pushes delivered and clicked.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushApi {
    /** The push token of each device (its OpenUDID, "" when the request names none). */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Push ids (pushArtikulId) reported delivered and clicked, in arrival order. */
    public final List<Long> delivered = new CopyOnWriteArrayList<>();
    public final List<Long> clicked = new CopyOnWriteArrayList<>();

    /** deviceToken, PushNotificationDidDelivered and clickPushNotification. */
    JSONObject answer(String action, JSONObject post, String deviceId, JSONObject reply) throws JSONException {
        if ("deviceToken".equals(action)) {
            String token = post.optString("deviceToken");
            if (token.isEmpty()) {
                return reply.put("errorText", "no deviceToken");
            }
            tokens.put(deviceId != null ? deviceId : "", token);
            return reply.put("response", new JSONObject().put("devices", tokens.size()));
        }
        if (!post.has("pushArtikulId")) {
            return reply.put("errorText", "no pushArtikulId");
        }
        long id = post.getLong("pushArtikulId");
        List<Long> reports = "clickPushNotification".equals(action) ? clicked : delivered;
        reports.add(id);
        return reply.put("response", new JSONObject().put("pushArtikulId", id).put("reports", reports.size()));
    }
}
