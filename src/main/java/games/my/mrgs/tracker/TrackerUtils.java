/*
 * Static helpers used by the tracker classes: typed map lookups that return null on a type
 * mismatch, inserts that skip nulls, parsing of JSON strings into maps, path normalization, UTF-8
 * sizing and batching of event lists by size. The private methods at the end parse JSON strings
 * into maps and forward them to MRGSTracker, logging the failure instead of throwing when parsing
 * fails.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSJson;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import storage.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackerUtils {

    /**
     * Makes sure the path has exactly one leading and one trailing slash when either is missing.
     * For example, "api" becomes "/api/" and "a/" becomes "/a/". A null or empty path is returned
     * unchanged.
     */
    public static String normalizePath(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }

        String result = path.startsWith("/") ? path : "/" + path;
        return path.endsWith("/")
                ? result
                : result + "/";
    }

    /**
     * Counts the bytes of the compact JSON text, not its characters. For example, {"a":"é"} is 9
     * characters but 10 bytes.
     */
    public static int utf8Length(JSONObject json) {
        final Charset utf8 = Charset.forName("utf-8");
        final String str = json.toString();
        final byte[] bytes = str.getBytes(utf8);
        return bytes.length;
    }

    /**
     * A missing key yields null, and a value of another type also yields null because the cast
     * failure is caught. The same applies to the Integer and String lookups below.
     */
    public static Float getFloat(Map params, String key) {
        try {
            return (Float) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static Integer getInteger(Map params, String key) {
        try {
            return (Integer) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static String getString(Map params, String key) {
        try {
            return (String) params.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * A call with a null key or a null value does nothing and leaves any existing entry untouched.
     */
    public static void putIfNotNull(Map params, String key, Object value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /**
     * Merges into the existing map and overwrites matching keys. Malformed JSON only logs and
     * leaves the map unchanged. JSON nulls arrive as JSONObject.NULL, which is not a Java null, so
     * they are stored.
     */
    public static void parseParams(Map params, String json) {
        if (StringUtils.isEmpty(json)) {
            return;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }

        if (jsonObject == null) {
            return;
        }

        final Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                putIfNotNull(params, key, jsonObject.get(key));
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + e);
            }
        }
    }

    /**
     * A null or empty extras map is a no-op. Entries with a null key or a null value are skipped.
     */
    public static void putAllParams(Map params, Map extraParams) {
        if (extraParams == null || extraParams.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Object> entry : ((Set<Map.Entry<String, Object>>) extraParams.entrySet())) {
            putIfNotNull(params, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Splits events into batches whose total UTF-8 size plus item count stays within the limit.
     */
    public static List splitByLimit(List events, int bodyLengthLimit) {
        // There is always one starting batch, so an empty input returns a list that holds a single
        // empty list.
        final List result = new ArrayList();
        result.add(new ArrayList());
        int splitBodySize = 0;
        int singleBodySize;
        for (JSONObject event : (List<JSONObject>) events) {
            try {
                singleBodySize = TrackerUtils.utf8Length(event);

                final List lastSplit = (List) result.get(result.size() - 1);
                splitBodySize += singleBodySize;
                // Adds the current batch's item count to the running byte total. For example, with
                // a limit of 100 and events of 40 bytes each: 40+0 and 80+1 fit, but 120+2 does
                // not, so the result is [[e1,e2],[e3]]. An oversized first event opens its own
                // batch and leaves the first batch empty.
                if (splitBodySize + lastSplit.size() > bodyLengthLimit) {
                    final List tmpList = new ArrayList();
                    result.add(tmpList);
                    splitBodySize = singleBodySize;
                    tmpList.add(event);
                } else {
                    lastSplit.add(event);
                }

            } catch (Throwable e) {
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + e);
            }
        }
        return result;
    }

    /**
     * Malformed JSON only logs, and the current default parameters are left unchanged.
     */
    private static void setDefaultEventParameters(@NonNull String str) {
        try {
            MRGSTracker.setDefaultEventParameters(MRGSJson.toHashMap(new JSONObject(str)));
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker#setDefaultEventParameters failed, cause: " + e);
        }
    }

    /**
     * With empty extras, the overload without a map is called. Any Throwable, including one thrown
     * by the tracker call itself, is logged rather than raised. The call takes revenue before
     * currency, which is the reverse of this method's parameter order.
     */
    private static void trackAdRevenue(@NonNull String monetizer, @NonNull String id,
                                       @NonNull String currency, double revenue, String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            MRGSTracker.trackAdRevenue(monetizer, id, revenue, currency);
            return;
        }

        try {
            MRGSTracker.trackAdRevenue(monetizer, id, revenue, currency, (Map) MRGSJson.toHashMap(new JSONObject(jsonString)));
        } catch (Throwable e) {
            MRGSLog.error("MRGSTracker#trackAdRevenue failed, cause: " + e);
        }
    }

    /**
     * Empty JSON tracks the event with null parameters. Malformed JSON logs and does not track the
     * event at all.
     */
    private static void trackEvent(@NonNull String name, String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            MRGSTracker.trackEvent(name, null);
            return;
        }

        try {
            MRGSTracker.trackEvent(name, MRGSJson.toHashMap(new JSONObject(jsonString)));
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker#trackEvent failed, cause: " + e);
        }
    }
}
