// Stand-in for the showcase's and the cross-promo adverts' campaign server and its media host: the back end's showcase and advert actions, the campaigns' images and videos and the adverts' tracking links, served from this machine.
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The project's showcase: one campaign group (its id changes whenever a campaign is added), each
 * campaign with a solid-colour PNG at two sizes and optionally a video, all served under
 * /showcase/media/ with their md5 as ETag (the campaigns name them relative to the SDK's host). ShowcaseContent answers with the group, or with the
 * one campaign asked for, campaigns missing from the client's history first; ShowcaseEvent keeps
 * each event in {@link #events}.
 */
public final class ShowcaseApi {
    private final List<JSONObject> campaigns = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, String> etags = new ConcurrentHashMap<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final List<JSONObject> adverts = new CopyOnWriteArrayList<>();
    /** The tracking links that the client called, as paths. */
    public final List<String> trackingHits = new CopyOnWriteArrayList<>();
    private volatile int groupVersion = 1;

    /** Adds a campaign whose images are filled with the given colour, with a video if asked. */
    public JSONObject addCampaign(String id, int rgb, boolean video) throws JSONException {
        JSONObject campaign = new JSONObject().put("id", id).put("recipient_id", campaigns.size() + 1)
                .put("link", "https://store.example/app/" + id);
        file(campaign, "creative_file", "c" + id + ".png", png(rgb, 64, 40));
        file(campaign, "creative_file_800", "c" + id + "lq.png", png(rgb, 32, 20));
        if (video) {
            file(campaign, "creative_video_file", "v" + id + ".mp4", ("video of campaign " + id).getBytes(StandardCharsets.UTF_8));
        }
        campaigns.add(campaign);
        groupVersion++;
        return campaign;
    }

    /**
     * Adds a cross-promo advert (an image, and a video if asked) whose impression, click and
     * completion links point at this host.
     */
    public JSONObject addAdvert(String id, int rgb, boolean video, String host) throws JSONException {
        JSONObject advert = new JSONObject().put("id", id).put("link", "https://store.example/app/" + id);
        file(advert, "creative_file", "a" + id + ".png", png(rgb, 64, 40));
        if (video) {
            file(advert, "creative_video_file", "av" + id + ".mp4", ("advert video " + id).getBytes(StandardCharsets.UTF_8));
        }
        for (String kind : new String[]{"impression", "click", "complete"}) {
            String key = "impression".equals(kind) ? "impressionLinks" : kind + "TrackingLinks";
            advert.put(key, new JSONArray().put("https://" + host + "/track/" + kind + "/" + id));
        }
        adverts.add(advert);
        return advert;
    }

    /** Takes an advert out again. */
    public void removeAdvert(JSONObject advert) {
        adverts.remove(advert);
    }

    /** Takes every campaign out of the group. */
    public void clear() {
        campaigns.clear();
        groupVersion++;
    }

    /** Serves the file damaged from now on (its ETag and hash stay those of the whole file). */
    public void damage(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        byte[] data = media.get(name);
        media.put(name, java.util.Arrays.copyOf(data, data.length / 2));
    }

    public String groupId() {
        return "group" + groupVersion;
    }

    public List<JSONObject> events(String event) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : events) {
            if (event.equals(e.optString("event"))) {
                list.add(e);
            }
        }
        return list;
    }

    JSONObject answer(String action, JSONObject post, JSONObject reply) throws JSONException {
        if ("iuas_check_campaign".equals(action)) {
            for (JSONObject advert : adverts) {
                if (post.optInt("only_video") == 0 || advert.has("creative_video_file")) {
                    return reply.put("response", advert);
                }
            }
            return reply.put("errorText", "no campaign");
        }
        if ("ShowcaseEvent".equals(action) || "iuas_campaign_event".equals(action)) {
            events.add(post);
            return reply.put("response", new JSONObject().put("events", events(post.optString("event")).size()));
        }
        List<String> seen = new ArrayList<>();
        JSONObject history = post.optJSONObject("history");
        JSONArray shown = history != null ? history.optJSONArray("campaigns") : null;
        for (int i = 0; shown != null && i < shown.length(); i++) {
            seen.add(shown.getJSONObject(i).optString("campaign_id"));
        }
        JSONArray fresh = new JSONArray();
        JSONArray old = new JSONArray();
        for (JSONObject campaign : campaigns) {
            String id = campaign.getString("id");
            if (post.has("campaign_id") && !id.equals(post.get("campaign_id").toString())) {
                continue;
            }
            (seen.contains(id) ? old : fresh).put(campaign);
        }
        for (int i = 0; i < old.length(); i++) {
            fresh.put(old.get(i));
        }
        return reply.put("response", new JSONObject().put("id", groupId()).put("campaigns", fresh));
    }

    /** Answers a media request (GET or HEAD); false for any other path. */
    boolean serve(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/track/")) {
            trackingHits.add(path);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return true;
        }
        if (!path.startsWith("/showcase/media/")) {
            return false;
        }
        String name = path.substring("/showcase/media/".length());
        byte[] data = media.get(name);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return true;
        }
        exchange.getResponseHeaders().add("ETag", "\"" + etags.get(name) + "\"");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (!head) {
                os.write(data);
            }
        }
        return true;
    }

    private void file(JSONObject campaign, String key, String name, byte[] data) throws JSONException {
        media.put(name, data);
        etags.put(name, md5(data));
        campaign.put(key, "showcase/media/" + name);
        campaign.put(key.replace("file", "file_hash"), md5(data));
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG of one colour (8-bit RGB, no filter). */
    static byte[] png(int rgb, int width, int height) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            rows.write(0);
            for (int x = 0; x < width; x++) {
                rows.write(rgb >> 16);
                rows.write(rgb >> 8);
                rows.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[rows.size() + 64];
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        ByteBuffer b = ByteBuffer.allocate(12 + data.length).putInt(data.length).put(typeBytes).put(data).putInt((int) crc.getValue());
        out.write(b.array(), 0, b.capacity());
    }
}
