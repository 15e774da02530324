// Stand-in for the MRGS back end (the game's server): an HTTPS server on this machine that answers the SDK's action channel and API calls,
// and the support's Centrifugo websocket at /connection/websocket on the same port.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One project (app id, secret, bundle id) of the back end. Every request must carry the project's
 * signature; each answer is computed from the request and from what the project holds: its remote
 * config, server data per user, promo banners, test devices and clock. Requests are kept in
 * {@link #received} in arrival order. The TLS certificate is made at start (keytool, CN=localhost);
 * {@link #trustOnThisDevice()} installs it as the device's trusted certificate. The HTTPS port ends
 * TLS and passes each connection on to the HTTP handler, or to {@link #centrifugo} when it asks
 * for /connection/websocket (the JDK's HTTP server can't hand over an upgraded connection).
 */
public final class MrgsBackend implements Closeable {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static KeyStore keyStore;

    /** A request as the server saw it; status is the code it was answered with. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String action;
        public final Map<String, String> headers;
        public final String body;
        public volatile int status;

        Received(String method, String path, String action, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.action = action;
            this.headers = headers;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();

    private final String appId;
    private final String secret;
    private final String bundleId;
    private final HttpServer server;
    private final ServerSocket tls;
    private final ExecutorService executor;
    private final SSLContext clientContext;
    private final Map<String, Deque<Integer>> failures = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> serverData = new ConcurrentHashMap<>();
    private final List<JSONObject> promoBanners = new CopyOnWriteArrayList<>();
    private final List<String> testDevices = new CopyOnWriteArrayList<>();
    private volatile JSONObject remoteConfig = new JSONObject();
    private volatile long clockOffsetSeconds;
    private volatile String lastDeviceId;
    private final Map<String, JSONObject> geoIp = new ConcurrentHashMap<>();
    /** What the users' actions stored: user JSON data per user id, cheater marks, e-mails per user id. */
    public final Map<String, JSONObject> userData = new ConcurrentHashMap<>();
    public final List<JSONObject> cheaterMarks = new CopyOnWriteArrayList<>();
    public final Map<String, String> emails = new ConcurrentHashMap<>();
    /** Push tokens and push reports. */
    public final PushApi push = new PushApi();
    private final PaymentsApi payments = new PaymentsApi();
    /** The consent pages (/pub/): compliance, COPPA, UMP check, age gate metrics. */
    public final ConsentApi consent;
    public final SupportApi support = new SupportApi(this);
    /** The support's Centrifugo socket: connections with a centrifuge token that the support issued. */
    public final CentrifugoServer centrifugo = new CentrifugoServer(support.issued::get);
    public final CrmApi crm = new CrmApi(this::now, this::host);
    public final MyGamesAuthApi myGames;
    public final ShowcaseApi showcase = new ShowcaseApi();
    /** The billing endpoints and what they keep. */
    public final BillingApi billing = new BillingApi();
    /** The MyGames web billing endpoints and what they keep. */
    public final MyGamesBillingApi myGamesBilling = new MyGamesBillingApi(this::host);
    /** The receipts that the payment auto-tracker reported. */
    public final PayTrackerApi payTracker = new PayTrackerApi();

    private MrgsBackend(String appId, String secret, String bundleId) throws Exception {
        this.appId = appId;
        this.secret = secret;
        this.bundleId = bundleId;
        this.consent = new ConsentApi(appId, secret, this::now, geoIp::get);
        this.myGames = new MyGamesAuthApi(appId, secret, crm, this::host);
        KeyStore keys = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        Certificate cert = keys.getCertificate("backend");
        trusted.setCertificateEntry("backend", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mrgs-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        tls = serverContext.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!tls.isClosed()) {
                try {
                    Socket socket = tls.accept();
                    executor.execute(() -> pass(socket));
                } catch (IOException e) {
                    return;
                }
            }
        }, "mrgs-backend-tls");
        accept.setDaemon(true);
        accept.start();
    }

    /** One TLS connection: the websocket upgrade goes to Centrifugo, the rest to the HTTP handler as it came. */
    private void pass(Socket socket) {
        try (Socket client = socket) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String request = head.toString("ISO-8859-1");
            if (request.startsWith("GET /connection/websocket ")) {
                centrifugo.serve(client, request);
                return;
            }
            try (Socket http = new Socket(InetAddress.getByName("127.0.0.1"), server.getAddress().getPort())) {
                OutputStream toHttp = http.getOutputStream();
                head.writeTo(toHttp);
                executor.execute(() -> {
                    try {
                        in.transferTo(toHttp);
                        http.shutdownOutput();
                    } catch (IOException e) {
                        // one side closed
                    }
                });
                http.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    public static MrgsBackend start(String appId, String secret, String bundleId) throws Exception {
        return new MrgsBackend(appId, secret, bundleId);
    }

    /** The host to give MRGService.setHost. */
    public String host() {
        return "localhost:" + tls.getLocalPort();
    }

    /** The device trusts the server's certificate (as a CA installed on the device would), for HTTPS and plain TLS sockets. */
    public void trustOnThisDevice() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        SSLContext.setDefault(clientContext);
    }

    @Override
    public void close() {
        try {
            tls.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- what the project holds ----

    /** Server data of one user ("" for every user without own data). */
    public void putServerData(String userId, JSONObject data) {
        serverData.put(userId, data);
    }

    public void addPromoBanner(JSONObject banner) {
        promoBanners.add(banner);
    }

    public void setRemoteConfig(JSONObject config) {
        remoteConfig = config;
    }

    /** Devices (OpenUDID) the project marks as test devices: their answers carry isTest "1". */
    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    /** Where the GeoIP lookup (GET /country2, no signature) places a client address. */
    public void putGeoIp(String address, String country, String region, String city) throws JSONException {
        geoIp.put(address, new JSONObject().put("country", country).put("region", region).put("city", city));
    }

    /** The server's clock runs this many seconds ahead of the machine's. */
    public void setClockOffset(long seconds) {
        clockOffsetSeconds = seconds;
    }

    public long now() {
        return System.currentTimeMillis() / 1000L + clockOffsetSeconds;
    }

    /** The next requests of this action (or API path) are answered with these HTTP codes. */
    public void failNext(String action, int... codes) {
        Deque<Integer> queue = failures.computeIfAbsent(action, k -> new ArrayDeque<>());
        synchronized (queue) {
            for (int code : codes) {
                queue.add(code);
            }
        }
    }

    public List<Received> received(String action) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (action.equals(r.action)) {
                list.add(r);
            }
        }
        return list;
    }

    // ---- answering ----

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String rawPath = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = parseQuery(rawQuery);
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
        }
        String action = "/".equals(rawPath) ? query.get("action") : apiName(rawPath);
        Received request = new Received(exchange.getRequestMethod(), rawPath, action, headers, body);
        if (showcase.serve(exchange, rawPath) || myGames.serve(exchange, rawPath, body)) {
            received.add(request);
            return;
        }

        int status;
        JSONObject reply;
        try {
            Integer failure = nextFailure(action);
            if (failure != null) {
                status = failure;
                reply = new JSONObject().put("error", "failure injected by the test");
            } else if ("/country2".equals(rawPath)) {
                status = 200;
                JSONObject place = geoIp.get(exchange.getRemoteAddress().getAddress().getHostAddress());
                reply = place != null ? new JSONObject(place.toString()) : new JSONObject();
            } else if (rawPath.startsWith("/support/")) {
                reply = support.answerTickets(rawPath, query, headers.get("authorization"));
                status = reply.has("error") ? 401 : 200;
            } else if (rawPath.startsWith("/pub/")) {
                status = 200;
                reply = consent.answer(rawPath, query, body, exchange.getRemoteAddress().getAddress().getHostAddress());
            } else if (!signed(exchange.getRequestMethod(), rawPath, rawQuery, body, headers)) {
                status = 401;
                reply = new JSONObject().put("error", "bad signature");
            } else if ("/".equals(rawPath)) {
                status = 200;
                reply = answerAction(action, new JSONObject(body));
            } else if (rawPath.startsWith("/api/" + appId + "/") && crm.handles(action)) {
                status = 200;
                reply = crm.answer(action, query, body);
            } else if (rawPath.startsWith("/api/" + appId + "/") && myGames.handles(action)) {
                reply = myGames.confirm(body);
                status = (Integer) reply.remove("status");
            } else if (rawPath.startsWith("/api/" + appId + "/")) {
                status = 200;
                reply = answerApi(action, body);
            } else {
                status = 404;
                reply = new JSONObject().put("error", "no such project or path: " + rawPath);
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
            try {
                reply.put("error", "malformed request: " + e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        request.status = status;
        received.add(request);
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The action channel: the reply names the action, carries the server time and computed data. */
    private JSONObject answerAction(String action, JSONObject request) throws JSONException {
        JSONObject get = request.optJSONObject("GET");
        JSONObject post = request.optJSONObject("POST");
        if (post == null) {
            post = new JSONObject();
        }
        JSONObject reply = new JSONObject().put("action", action).put("currentTime", now());
        String deviceId = post.optString("openUDID", null);
        if (deviceId != null) {
            lastDeviceId = deviceId;
        }
        if (lastDeviceId != null && testDevices.contains(lastDeviceId)) {
            reply.put("isTest", "1");
        }
        if (get == null || !action.equals(get.optString("action"))) {
            return reply.put("errorText", "the query's action doesn't match the request's GET.action");
        }
        if (billing.answerAction(action, post, reply)) {
            return reply;
        }
        switch (action) {
            case "applicationRun":
                JSONObject application = post.optJSONObject("application");
                if (application == null || !bundleId.equals(application.optString("applicationBundleIdentifier"))) {
                    return reply.put("errorText", "unknown application for project " + appId);
                }
                return reply.put("response", new JSONObject()
                        .put("deviceId", deviceId)
                        .put("firstLaunch", application.optInt("isFirstLaunch", 0) == 1));
            case "applicationExit":
                return reply.put("response", new JSONObject()
                        .put("session", post.optInt("session"))
                        .put("allSession", post.optInt("allSession")));
            case "Tracking":
                JSONObject tracking = post.optJSONObject("tracking");
                return tracking != null && tracking.length() > 0
                        ? reply.put("response", "OK")
                        : reply.put("errorText", "no tracking parameters");
            case "ServerData": {
                JSONObject data = serverData.get(post.optString("userId", ""));
                if (data == null) {
                    data = serverData.get("");
                }
                JSONObject client = new JSONObject(data != null ? data.toString() : "{}");
                client.put("userId", post.optString("userId", null));
                return reply.put("response", new JSONObject().put("client", client));
            }
            case "PromoBanners": {
                if (promoBanners.isEmpty()) {
                    return reply;
                }
                JSONArray banners = new JSONArray();
                for (JSONObject banner : promoBanners) {
                    banners.put(banner);
                }
                return reply.put("response", new JSONObject().put("client", new JSONObject().put("banners", banners)));
            }
            case "mmCookieSend": {
                JSONObject cookies = post.optJSONObject("cookie");
                return reply.put("response", new JSONObject().put("stored", cookies != null ? cookies.length() : 0));
            }
            case "LogToServer":
                return reply.put("response", new JSONObject().put("bytes", post.optString("log").length()));
            case "userLogin": {
                JSONObject user = post.optJSONObject("user");
                return user != null && user.optString("userId").length() > 0
                        ? reply.put("response", new JSONObject().put("userId", user.optString("userId")))
                        : reply.put("errorText", "no user");
            }
            case "userJsonData": {
                String userId = post.optString("userId");
                JSONObject data = new JSONObject(post.optString("jsonDada", "{}"));
                if (userId.isEmpty()) {
                    return reply.put("errorText", "no user");
                }
                userData.put(userId, data);
                return reply.put("response", new JSONObject().put("userId", userId).put("keys", data.length()));
            }
            case "userCheater": {
                JSONObject params = post.optJSONObject("params");
                if (params == null || !params.has("want") || !params.has("have")) {
                    return reply.put("errorText", "no want/have");
                }
                cheaterMarks.add(params);
                return reply.put("response", new JSONObject().put("excess", params.getInt("have") - params.getInt("want")));
            }
            case "BankCheckReceipt":
            case "payments_android_purchase":
            case "payments_catappult_add":
                reply.putOpt("sq", get.opt("sq"));
                return payments.answer(action, post, reply);
            case "ShowcaseContent":
            case "ShowcaseEvent":
            case "iuas_check_campaign":
            case "iuas_campaign_event":
                return showcase.answer(action, post, reply);
            case "IntegrationCheck":
                return reply.put("response", checkIntegration(post.optJSONObject("check")));
            case "deviceToken":
            case "PushNotificationDidDelivered":
            case "clickPushNotification":
                return push.answer(action, post, lastDeviceId, reply);
            case SupportApi.AUTH_ACTION:
                return reply.put("response", support.auth(appId, post));
            default:
                return reply.put("response", "OK");
        }
    }

    /** Passes when the request names this project, its bundle id and an SDK version. */
    private JSONObject checkIntegration(JSONObject check) throws JSONException {
        List<String> problems = new ArrayList<>();
        if (check == null) {
            problems.add("no integration data");
        } else {
            if (!appId.equals(check.optString("appId"))) {
                problems.add("app id " + check.optString("appId") + " is not this project's");
            }
            if (!bundleId.equals(check.optString("bundleId"))) {
                problems.add("bundle id " + check.optString("bundleId") + " is not registered for the project (" + bundleId + ")");
            }
            if (check.optString("sdkVersion").isEmpty()) {
                problems.add("no SDK version");
            }
        }
        return new JSONObject().put("status", problems.isEmpty() ? "ok" : "failed")
                .put("message", problems.isEmpty() ? "integration of " + appId + " is valid" : String.join("; ", problems));
    }

    /** The REST part under /api/{appId}/: the remote config and the event batches. */
    private JSONObject answerApi(String name, String body) throws JSONException {
        JSONObject myGamesReply = myGamesBilling.answerApi(name, body);
        if (myGamesReply != null) {
            return myGamesReply;
        }
        JSONObject billingReply = billing.answerApi(name, body);
        if (billingReply != null) {
            return billingReply;
        }
        if (name.startsWith("payments/autotracking/")) {
            return payTracker.answer(name, body);
        }
        if ("config".equals(name)) {
            JSONObject request = new JSONObject(body);
            JSONObject config = new JSONObject(remoteConfig.toString())
                    .put("bundleId", bundleId)
                    .put("testProject", testDevices.contains(request.optString("deviceId")));
            JSONObject reply = new JSONObject().put("action", "config").put("currentTime", now()).put("response", config);
            if (testDevices.contains(request.optString("deviceId"))) {
                reply.put("isTest", "1");
            }
            return reply;
        }
        if (name.startsWith("support/")) {
            return support.answerApi(name, new JSONObject(body));
        }
        if ("email/add".equals(name)) {
            JSONObject request = new JSONObject(body);
            String email = request.getString("email");
            if (!email.contains("@") || request.optString("userId").isEmpty()) {
                throw new JSONException("an e-mail address and a user id are required");
            }
            emails.put(request.getString("userId"), email);
            return new JSONObject().put("status", "ok").put("email", email);
        }
        if ("payments/android/add".equals(name) && new JSONObject(body).optString("payload").isEmpty()) {
            throw new JSONException("a purchase record needs a payload");
        }
        int count = body.trim().startsWith("[") ? new JSONArray(body).length() : 1;
        return new JSONObject().put("status", "ok").put("received", count);
    }

    private Integer nextFailure(String action) {
        Deque<Integer> queue = action != null ? failures.get(action) : null;
        if (queue == null) {
            return null;
        }
        synchronized (queue) {
            return queue.poll();
        }
    }

    private boolean signed(String method, String path, String query, String body, Map<String, String> headers) {
        if (!appId.equals(headers.get("mrgs-app-id"))) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String target = query != null ? path + "?" + query : path;
            byte[] expected = mac.doFinal((method + "\n" + target + "\n" + body).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : expected) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            String given = headers.get("mrgs-signature");
            return given != null && MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.UTF_8),
                    given.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    /** "/api/{app}/event/metrics/add/" gives "event/metrics/add", "/api/{app}/config" gives "config". */
    private String apiName(String path) {
        String prefix = "/api/" + appId + "/";
        String name = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** A key pair and self-signed certificate for localhost, made once per process by keytool. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            // One certificate per JVM: each Robolectric sandbox loads this class anew, while the
            // device's trust (HttpsURLConnection's default factory) is one for the whole JVM.
            String shared = System.getProperty("mrgs.backend.keystore");
            File file = shared != null ? new File(shared) : File.createTempFile("mrgs-backend", ".p12");
            if (shared == null) {
                file.delete();
                file.deleteOnExit();
                String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                        .redirectErrorStream(true).start();
                String output = read(p.getInputStream());
                if (p.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
                System.setProperty("mrgs.backend.keystore", file.getPath());
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, PASSWORD);
            }
            keyStore = ks;
        }
        return keyStore;
    }
}
