// Stand-in for the MRGS back end's CRM subscriptions (part of backend.MrgsBackend): deep links that
// subscribe a user to a network, and each user's subscriptions, computed from what the users did.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class CrmApi {
    private static final String[] NETWORKS = {"telegram", "email"};

    private final LongSupplier clock;
    private final Supplier<String> host;
    /** Each link's token: the user and the network it subscribes. */
    private final Map<String, String[]> links = new ConcurrentHashMap<>();
    /** Per user, per network, the time (seconds) of the subscription. */
    private final Map<String, Map<String, Long>> subscriptions = new ConcurrentHashMap<>();

    CrmApi(LongSupplier clock, Supplier<String> host) {
        this.clock = clock;
        this.host = host;
    }

    boolean handles(String name) {
        return name.startsWith("subscriptions/") || name.startsWith("v2/subscriptions/");
    }

    JSONObject answer(String name, Map<String, String> query, String body) throws JSONException {
        if ("subscriptions/social/deepLink".equals(name)) {
            JSONObject request = new JSONObject(body);
            String userId = request.getString("userId");
            String type = request.getString("type");
            if (userId.isEmpty()) {
                throw new JSONException("a user id is required");
            }
            String token = UUID.randomUUID().toString();
            links.put(token, new String[]{userId, type});
            return new JSONObject().put("response", new JSONObject()
                    .put("url", "https://" + host.get() + "/crm/" + type + "?start=" + token)
                    .put("expiresAt", clock.getAsLong() + 3600)
                    .put("subscribed", subscribedAt(userId, type) > 0));
        }
        if ("v2/subscriptions/get".equals(name)) {
            String userId = query.get("userId");
            if (userId == null || userId.isEmpty()) {
                throw new JSONException("a user id is required");
            }
            JSONArray list = new JSONArray();
            for (String type : NETWORKS) {
                list.put(new JSONObject().put("type", type).put("subscribedAt", subscribedAt(userId, type)));
            }
            return new JSONObject().put("response", list);
        }
        throw new JSONException("no such CRM call: " + name);
    }

    private long subscribedAt(String userId, String type) {
        return subscriptions.getOrDefault(userId, Map.of()).getOrDefault(type, 0L);
    }

    /** The user subscribes to the network on a page of its own (the MyGames account's e-mail page). */
    void subscribe(String userId, String type) {
        subscriptions.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).put(type, clock.getAsLong());
    }

    /** The user opens a deep link and subscribes; false for a link that the back end never gave. */
    public boolean follow(String url) {
        String[] link = links.remove(url.substring(url.indexOf("start=") + 6));
        if (link == null) {
            return false;
        }
        subscriptions.computeIfAbsent(link[0], k -> new ConcurrentHashMap<>()).put(link[1], clock.getAsLong());
        return true;
    }
}
