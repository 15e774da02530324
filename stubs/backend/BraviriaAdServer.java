// Stand-in for the ad SDK's server (com.braviria): plain HTTP on localhost. It answers the SDK's
// calls (config, prefetch, ads, events, logs) for the app keys it knows, records every request, and
// serves the files and loss URLs it hands out. An ad request gets a new bid on the ad placed for
// its mediation instance (else its ad unit), or no fill. BraviriaConfig.apiHost points the SDK at host().
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BraviriaAdServer implements Closeable {
    /** One request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Received(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new IllegalStateException("not JSON: " + body, e);
            }
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> appKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Map<String, byte[]>> ads = new ConcurrentHashMap<>();
    private final AtomicInteger bids = new AtomicInteger();
    private volatile JSONObject remoteConfig = new JSONObject();
    private volatile boolean offline;
    private final HttpServer server;

    private BraviriaAdServer(HttpServer server) {
        this.server = server;
    }

    public static BraviriaAdServer start(String appKey) throws IOException {
        BraviriaAdServer backend = new BraviriaAdServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        backend.appKeys.add(appKey);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    /** The value for BraviriaConfig.apiHost. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setRemoteConfig(JSONObject config) {
        remoteConfig = config;
    }

    /** A file the prefetch answer lists and the server serves under /files/{name}. */
    public void putFile(String name, byte[] content) {
        files.put(name, content);
    }

    /** The ad that requests for this placement (ad unit id or instance name) get, with its files. */
    public void putAd(String placement, Map<String, byte[]> adFiles) {
        ads.put(placement, adFiles);
    }

    /** A key the project withdraws: the server answers its calls with its error code until the key is added again. */
    public void forgetAppKey(String appKey) {
        appKeys.remove(appKey);
    }

    public void addAppKey(String appKey) {
        appKeys.add(appKey);
    }

    /** While offline, every call fails with 503, as an unreachable server would. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public List<Received> received(String path) {
        return received.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody());
        if (offline) {
            answer(exchange, 503, "");
            return;
        }
        received.add(new Received(exchange.getRequestMethod(), path, query, body));
        try {
            if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                answer(exchange, 200, files.get(path.substring(7)));
            } else if (path.startsWith("/ads/")) {
                String[] parts = path.split("/");
                byte[] file = ads.getOrDefault(parts[2], Map.of()).get(parts[3]);
                answer(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            } else if (path.startsWith("/loss/")) {
                answer(exchange, 200, "");
            } else if ("POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 200, call(path, new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 404, "");
            }
        } catch (JSONException e) {
            answer(exchange, 400, "");
        }
    }

    /** The JSON answer of a server call; an unknown app key gets the server's error code. */
    private JSONObject call(String path, JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject().put("serverTimestamp", System.currentTimeMillis() / 1000);
        if (!appKeys.contains(request.optString("appKey"))) {
            return answer.put("errorCode", 401).put("errorDescription", "Unknown app key");
        }
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "config":
                return answer.put("config", new JSONObject(remoteConfig.toString()));
            case "prefetch":
                JSONArray cache = new JSONArray();
                for (String name : files.keySet()) {
                    cache.put(new JSONObject().put("name", name).put("uri", host() + "/files/" + name).put("isCacheable", true));
                }
                return answer.put("cache", cache);
            case "ad":
                return ad(request, answer);
            case "event":
            case "log":
                return answer;
            default:
                return answer.put("errorCode", 404).put("errorDescription", "Unknown call " + path);
        }
    }

    /**
     * A bid on the ad placed for the request's mediation instance, else for its ad unit (a mediated
     * request's ad unit is the mediator's own); none is "show": false.
     */
    private JSONObject ad(JSONObject request, JSONObject answer) throws JSONException {
        String placement = request.optString("instanceName", request.optString("adUnitId"));
        Map<String, byte[]> adFiles = ads.get(placement);
        if (adFiles == null) {
            return answer.put("show", false);
        }
        String idBid = placement + "-" + bids.incrementAndGet();
        JSONArray cache = new JSONArray();
        for (String name : adFiles.keySet()) {
            cache.put(new JSONObject().put("name", name).put("uri", host() + "/ads/" + placement + "/" + name));
        }
        JSONObject payload = new JSONObject().put("placement", placement).put("adType", request.optString("adType"));
        for (String key : new String[] {"auctionId", "mediationNetwork", "bidResponse"}) {
            payload.putOpt(key, request.opt(key));
        }
        return answer.put("show", true).put("idBid", idBid).put("cache", cache).put("serverPayload", payload)
                .put("grantReward", "REWARDED".equals(request.optString("adType")))
                .put("lossUrl", new JSONArray().put(new JSONObject().put("uri", host() + "/loss/" + idBid + "?reason=[LOSS_REASON]")));
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        answer(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
