// Stand-in for the MyGames account's servers (part of backend.MrgsBackend): the OAuth login page, MRGS's
// MyGames pages (/pub/mygamesauth.php, the login's end page, the hub) and the session confirmation API.
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * MyGames users sign in on the login page (/oauth2/login/) of a client; a signed-in user is sent to
 * the redirect URI, on MRGS's /pub/mygamesauth.php, with a one-time code, which that page turns into
 * tokens for the project (mrgs_id) and hands to the app on the login's end page: on this host for a
 * web view, or on the app's own scheme (bundle_id) for a browser (support_scheme=1). The same page
 * refreshes tokens and tells a token's user. A session token that a user took to the account's
 * subscription page gives that user's credentials once (checkConfirm); the hub page checks its hash.
 */
public final class MyGamesAuthApi {
    private static final long EXPIRES_IN = 3600;

    /** A MyGames account. */
    private static final class User {
        final String id;
        final String password;
        final String nickname;

        User(String id, String password, String nickname) {
            this.id = id;
            this.password = password;
            this.nickname = nickname;
        }
    }

    private final String appId;
    private final String secret;
    private final CrmApi crm;
    private final Supplier<String> host;
    /** Accounts by e-mail. */
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** Login codes not yet used, and the user each stands for. */
    private final Map<String, User> codes = new ConcurrentHashMap<>();
    /** Tokens given out: access tokens and refresh tokens, each with its user. */
    private final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    /** Session tokens the users confirmed, and those whose credentials were already given. */
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final Set<String> spentSessions = ConcurrentHashMap.newKeySet();
    /** The queries of the hub pages opened with a valid hash. */
    public final List<Map<String, String>> hubVisits = new CopyOnWriteArrayList<>();

    MyGamesAuthApi(String appId, String secret, CrmApi crm, Supplier<String> host) {
        this.appId = appId;
        this.secret = secret;
        this.crm = crm;
        this.host = host;
    }

    /** Registers an account; its id is returned. */
    public String addUser(String email, String password, String nickname) {
        String id = String.valueOf(100000 + users.size() + 1);
        users.put(email, new User(id, password, nickname));
        return id;
    }

    /**
     * The user on the account's subscription page (built by the app) confirms it with the e-mail of
     * an account: the game user (ingame_id) is subscribed to e-mails and the page's session token
     * stands for that account. False for a page without a session token or an unknown e-mail.
     */
    public boolean subscribe(String pageUrl, String email) {
        Map<String, String> query = parseQuery(URI.create(pageUrl).getRawQuery());
        User user = users.get(email);
        String session = query.get("session_token");
        if (user == null || session == null || query.get("ingame_id") == null) {
            return false;
        }
        sessions.put(session, user);
        crm.subscribe(query.get("ingame_id"), "email");
        return true;
    }

    boolean handles(String name) {
        return "myGamesAuth/checkConfirm".equals(name);
    }

    /** checkConfirm: the credentials of a confirmed session token, once; status 410 after, 404 before. */
    JSONObject confirm(String body) throws JSONException {
        String session = new JSONObject(body).getString("sessionToken");
        User user = sessions.remove(session);
        if (user == null) {
            return new JSONObject().put("status", spentSessions.contains(session) ? 410 : 404)
                    .put("error", "the session is not confirmed");
        }
        spentSessions.add(session);
        String[] tokens = issue(user);
        return new JSONObject().put("status", 200).put("response", new JSONObject()
                .put("accessToken", tokens[0]).put("refreshToken", tokens[1]).put("expires_in", EXPIRES_IN)
                .put("userData", new JSONObject().put("user_id", user.id)
                        .put("profile_fields", new JSONObject().put("nickname", user.nickname))));
    }

    /** Serves the pages; false for other paths. */
    boolean serve(HttpExchange exchange, String path, String body) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        query.putAll(parseQuery(body));
        try {
            switch (path) {
                case "/oauth2/login/":
                    login(exchange, query);
                    return true;
                case "/pub/mygamesauth.php":
                    authorize(exchange, query);
                    return true;
                case "/pub/mygamesloginsuccess.php":
                    send(exchange, 200, "<html><body>Signed in.</body></html>");
                    return true;
                case "/pub/mygamesHub.php":
                    hub(exchange);
                    return true;
                default:
                    return false;
            }
        } catch (JSONException e) {
            send(exchange, 400, e.getMessage());
            return true;
        }
    }

    /** The login page: the form, or (posted with login and password) the redirect with a code. */
    private void login(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        if (query.get("client_id") == null || !"code".equals(query.get("response_type")) || redirect == null
                || !redirect.startsWith("https://" + host.get() + "/pub/mygamesauth.php?")) {
            send(exchange, 400, "<html><body>Bad login request.</body></html>");
            return;
        }
        User user = users.get(String.valueOf(query.get("login")));
        if (user == null || !user.password.equals(query.get("password"))) {
            send(exchange, 200, "<html><body><form method=\"post\">"
                    + (query.containsKey("login") ? "Wrong login or password." : "")
                    + "<input name=\"login\"><input name=\"password\" type=\"password\"></form></body></html>");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, user);
        redirect(exchange, redirect + "&code=" + code + "&state=" + encode(query.get("state")));
    }

    /** MRGS's MyGames page: a login code to the login's end page; a refresh token or an access token to JSON. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        if (!appId.equals(query.get("mrgs_id"))) {
            send(exchange, 200, new JSONObject().put("error", "unknown project").toString());
            return;
        }
        if (query.containsKey("code")) {
            User user = codes.remove(query.get("code"));
            String base = "1".equals(query.get("support_scheme"))
                    ? query.get("bundle_id") + "://mygames" : "https://" + host.get();
            if (user == null) {
                redirect(exchange, base + "/pub/mygamesloginsuccess.php?error=invalid_code");
                return;
            }
            String[] tokens = issue(user);
            redirect(exchange, base + "/pub/mygamesloginsuccess.php?access_token=" + tokens[0]
                    + "&refresh_token=" + tokens[1] + "&expires_in=" + EXPIRES_IN + "&state=" + encode(query.get("state"))
                    + "&user[user_id]=" + user.id + "&user[profile_fields][nickname]=" + encode(user.nickname));
            return;
        }
        User user = query.containsKey("refresh_token") ? refreshTokens.remove(query.get("refresh_token"))
                : accessTokens.get(String.valueOf(query.get("access_token")));
        if (user == null) {
            send(exchange, 200, new JSONObject().put("error", "invalid token").toString());
            return;
        }
        JSONObject reply = new JSONObject().put("user", new JSONObject().put("user_id", user.id)
                .put("profile_fields", new JSONObject().put("nickname", user.nickname)));
        if (query.containsKey("refresh_token")) {
            String[] tokens = issue(user);
            reply.put("access_token", tokens[0]).put("refresh_token", tokens[1]).put("expires_in", EXPIRES_IN);
        }
        send(exchange, 200, reply.toString());
    }

    /** The hub opens when its hash is that of its query, the salt (empty in this build) and the project's secret. */
    private void hub(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        int at = raw != null ? raw.lastIndexOf("&hash=") : -1;
        if (at < 0 || !sha256(raw.substring(0, at) + "&&" + secret).equals(raw.substring(at + 6))) {
            send(exchange, 403, "<html><body>Bad hash.</body></html>");
            return;
        }
        hubVisits.add(parseQuery(raw.substring(0, at)));
        send(exchange, 200, "<html><body>MY.GAMES Hub</body></html>");
    }

    private String[] issue(User user) {
        String[] tokens = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        accessTokens.put(tokens[0], user);
        refreshTokens.put(tokens[1], user);
        return tokens;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", text.startsWith("{") ? "application/json" : "text/html");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.startsWith("{")) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
