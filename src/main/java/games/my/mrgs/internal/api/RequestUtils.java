/*
 * Static helpers for the HTTP layer: they check timeouts and array ranges, inspect headers and
 * method names, save a Request to JSON and read it back for RequestStore, and rewrite project ids
 * in URLs and names. toJson and requestFromJson must agree on keys and on enum ordinals, because
 * method and media type are stored by position.
 */
package games.my.mrgs.internal.api;

import android.util.Base64;
import android.util.Pair;

import games.my.mrgs.MRGSLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import storage.ListFinder;
import storage.StringUtils;
import users.FindResult;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestUtils {

    public static final byte[] emptyBytes = new byte[0];
    public static final Request.RequestBody emptyBody;
    static {
        // A shared zero-byte body with no media type.
        emptyBody = Request.RequestBody.create(null, emptyBytes);
    }

    static boolean hasUnsupportedContentEncoding(List headersList) {
        FindResult find = ListFinder.find(
                headersList,
                "Content-Encoding",
                (pair, key) -> ((String)((Pair)pair).first).equals((String)key)
        );

        // The header name must match exactly, case included, and only the first match is read. Its
        // value counts as supported only if it is identity or gzip in any case, so br gives true
        // and a missing header gives false.
        return find.isPresent() &&
                (!((String)((Pair)find.get()).second).equalsIgnoreCase("identity") &&
                        !((String)((Pair)find.get()).second).equalsIgnoreCase("gzip"));
    }

    public static void checkOffsetAndCount(long arrayLength, long offset, long byteCount) {
        // OR-ing offset and byteCount is negative when either one is, and comparing arrayLength -
        // offset avoids overflowing offset + byteCount; for example, length 10, offset 8, count 3
        // fails because 2 < 3.
        if ((offset | byteCount) < 0L || offset > arrayLength || arrayLength - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Returns an integer duration from a timeout in a particular {@code TimeUnit}.
     */
    public static int checkDuration(String name, long duration, TimeUnit unit) {
        if (duration < 0) {
            throw new IllegalArgumentException(name + " < 0");
        } else if (unit == null) {
            throw new NullPointerException("unit == null");
        } else {
            // For example, 1500 microseconds becomes 1 ms, while 999 microseconds becomes 0 and is
            // rejected as too small; a duration of exactly 0 is allowed.
            long millis = unit.toMillis(duration);
            if (millis > 2147483647L) {
                throw new IllegalArgumentException(name + " too large.");
            } else if (millis == 0 && duration > 0) {
                throw new IllegalArgumentException(name + " too small.");
            } else {
                return (int)millis;
            }
        }
    }

    public static Request requestFromJson(JSONObject requestDesc) throws MalformedURLException {
        URL url = new URL(requestDesc.optString("url"));
        // A missing method or media_type key defaults to -1, so values()[-1] throws
        // ArrayIndexOutOfBoundsException instead of MalformedURLException; RequestStore catches
        // any exception for each entry.
        Method methodType = Method.values()[requestDesc.optInt("method", -1)];
        MediaType mediaType = MediaType.values()[requestDesc.optInt("media_type", -1)];
        boolean persistent = requestDesc.optBoolean("persistent", false);
        // The "-1" sentinel marks a request stored without a body, which toJson signals by leaving
        // out the key; the body then stays null.
        String bodyBase64 = requestDesc.optString("body", "-1");
        Request.RequestBody body = null;
        if (!bodyBase64.equals("-1")) {
            byte[] data = Base64.decode(bodyBase64, android.util.Base64.DEFAULT);
            body = Request.RequestBody.create(mediaType, data);
        }

        return (new Request.Builder()).url(url).setMediaType(mediaType).method(methodType, body).followRedirects(persistent).build();
    }

    public static boolean isApiProject(String projectId) {
        return projectId.contains("-api");
    }

    static boolean isPrintable(String str) {
        try {
            String sub;
            // Strings longer than 16 characters are judged by their first 15. Whitespace such as
            // newline or tab passes, other ISO control characters fail, and any throwable,
            // including one from a null string, gives false.
            if (str.length() > 16) {
                sub = str.substring(0, 15);
            } else {
                sub = str;
            }

            for(int i = 0; i < sub.length(); i = i + 1) {
                int cp = Character.codePointAt(sub, i);
                if (!Character.isWhitespace(cp) && Character.isISOControl(cp)) {
                    return false;
                }

            }

            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean hasRequestBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    public static Request withProjectId(String projectId, Request request) {
        if (StringUtils.isEmpty(projectId)) {
            MRGSLog.error("Couldn't modify request, cause: projectId cannot be null or empty.");
            return request;
        } else {
            URL url = request.url;
            String path = url.getPath();
            // A leading slash makes parts[0] empty, so parts[2] is the second path segment; for
            // example, /v1/old/events with projectId new becomes /v1/new/events/, and the trailing
            // slash is always added. split drops trailing empty strings, so a path that ends in /
            // still ends with a single slash.
            String[] parts = path.split("/");
            if (parts.length < 3) {
                MRGSLog.d("Couldn't modify request, cause: too short path: " + url.getPath());
                return request;
            } else {
                String currentProjectId = parts[2];
                if (!StringUtils.isEmpty(currentProjectId) && StringUtils.isValid(currentProjectId) && !currentProjectId.equals(projectId)) {
                    try {
                        parts[2] = projectId;
                        path = String.join("/", parts) + "/";
                        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), path, url.getQuery(), url.getRef());
                        MRGSLog.d("Request " + request.url + " will be sent to " + projectId + " project.");
                        return request.newBuilder().url(uri.toURL()).build();
                    } catch (Exception e) {
                        MRGSLog.error("Couldn't modify request, cause: ", e);
                        return request;
                    }
                } else {
                    return request;
                }
            }
        }
    }

    public static boolean isPost(String method) {
        return method.equals("POST");
    }

    public static String withApiSuffix(String projectId) {
        if (!projectId.contains("-api")) {
            // Char code 46 is '.'. The suffix goes before the first dot, and only when there are
            // at least two dots; for example, game.app.prod becomes game-api.app.prod, while
            // game.prod is left as is.
            int first = projectId.indexOf(46);
            int last = projectId.lastIndexOf(46);
            if (first != -1 && first != last) {
                StringBuilder stringBuilder = new StringBuilder(projectId);
                projectId = stringBuilder.insert(first, "-api").toString();
            }
        }

        return projectId;
    }

    public static JSONObject toJson(Request request) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("url", request.getUrl().toString());
        // Enum ordinals are stored, so reordering the MediaType or Method constants would misread
        // requests already saved.
        json.put("media_type", request.getMediaType().ordinal());
        json.put("method", request.getMethod().ordinal());
        json.put("persistent", request.followRedirects);
        if (request.getBody() != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            request.getBody().writeTo(stream);
            byte[] bytes = stream.toByteArray();
            String bodyBase64 = Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
            json.put("body", bodyBase64);
        }

        return json;
    }
}
