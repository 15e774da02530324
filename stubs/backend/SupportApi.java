// Stand-in for the MY.GAMES support back end (part of the game's server stand-in MrgsBackend): the
// support auth action, which issues the widget's auth code and the ticket API tokens, and the
// account deletion tickets of each user.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class SupportApi {
    public static final String AUTH_ACTION = "my_games_support_auth";
    private static final long CANCEL_PERIOD_SECONDS = 30L * 24 * 3600;

    private final MrgsBackend backend;
    private final AtomicLong nextTicketId = new AtomicLong(1000);
    /** The open account deletion ticket of each user. */
    public final Map<String, JSONObject> deletionTickets = new ConcurrentHashMap<>();
    /** The user of each auth code, request token and centrifuge token that was issued. */
    public final Map<String, String> issued = new ConcurrentHashMap<>();
    /** The unread ticket count of each user. */
    public final Map<String, Integer> unread = new ConcurrentHashMap<>();

    SupportApi(MrgsBackend backend) {
        this.backend = backend;
    }

    /** my_games_support_auth: a project's user on a known device gets a code and two tokens. */
    JSONObject auth(String appId, JSONObject post) throws JSONException {
        String userId = post.optString("user_id");
        if (!appId.equals(post.optString("project_id")) || userId.isEmpty() || post.optString("device_id").isEmpty()) {
            return new JSONObject().put("error", "project_id, user_id and device_id are required");
        }
        JSONObject tokens = new JSONObject().put("centrifuge", issue(userId)).put("request", issue(userId));
        return new JSONObject().put("code", issue(userId)).put("expires", backend.now() + 3600).put("tokens", tokens);
    }

    /** support/deleteProfile and support/cancelProfileDeletion under /api/{appId}/. */
    JSONObject answerApi(String name, JSONObject request) throws JSONException {
        String userId = request.optString("userId");
        String action = "support_" + name.substring("support/".length());
        JSONObject reply = new JSONObject().put("action", action).put("currentTime", backend.now());
        if (userId.isEmpty()) {
            return reply.put("response", new JSONObject().put("error", "userId is required"));
        }
        if ("support_deleteProfile".equals(action)) {
            if (request.optString("deviceId").isEmpty()) {
                return reply.put("response", new JSONObject().put("error", "deviceId is required"));
            }
            JSONObject ticket = deletionTickets.computeIfAbsent(userId, u -> newTicket(u));
            return reply.put("response", new JSONObject().put("ticket", ticket));
        }
        JSONArray cancelled = new JSONArray();
        JSONObject ticket = deletionTickets.get(userId);
        if (ticket != null && ticket.optLong("id") == request.optLong("ticketId", -1)) {
            deletionTickets.remove(userId);
            cancelled.put(ticket.optLong("id"));
        }
        return reply.put("response", new JSONObject().put("tickets", cancelled));
    }

    /** GET /support/tickets/unread/ (unsigned): the unread count of the user that the request token was issued to. */
    JSONObject answerTickets(String path, Map<String, String> query, String authorization) throws JSONException {
        String userId = query.get("user_id");
        String token = authorization != null ? authorization.replaceFirst("^Bearer ", "") : "";
        if (!path.equals("/support/tickets/unread/") || userId == null || !userId.equals(issued.get(token))) {
            return new JSONObject().put("error", "no request token of this user");
        }
        return new JSONObject().put("unread", unread.getOrDefault(userId, 0));
    }

    private JSONObject newTicket(String userId) {
        long now = backend.now();
        String mask = userId.length() > 2 ? userId.substring(0, 2) + "***" : "***";
        try {
            return new JSONObject().put("id", nextTicketId.getAndIncrement()).put("mask", mask)
                    .put("dateline", now).put("cancel_to", now + CANCEL_PERIOD_SECONDS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String issue(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        issued.put(token, userId);
        return token;
    }
}
