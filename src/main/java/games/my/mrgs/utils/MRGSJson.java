/*
 * Converts between JSON text or org.json objects and the SDK's MRGSMap and MRGSList containers.
 * Parsing builds a JSONObject or JSONArray and walks it recursively through toMap, toList and
 * fromJsonValue. Serializing walks back through toJsonValue. The string-based entry points log
 * errors and return null, while the toMap, toList, toHashMap and toJSON helpers pass JSONException
 * on to the caller.
 */
package games.my.mrgs.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import storage.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRGSJson {

    /**
     * A syntax error is logged here and yields null, so it never reaches the caller's IOException
     * handler.
     */
    private static MRGSMap parseMap(String json) throws IOException {
        MRGSMap map = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            map = toMap(jsonObject);
        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return map;
    }

    private static MRGSList parseList(String json) throws IOException {
        MRGSList list = null;
        try {
            JSONArray arr = new JSONArray(json);
            list = toList(arr);
        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return list;
    }

    /**
     * Input that StringUtils.isEmpty accepts returns null before any parsing. Otherwise the result
     * is null on a parse failure.
     */
    public static MRGSMap mapWithString(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        } else {
            MRGSMap map = null;
            try {
                map = parseMap(json);
            } catch (IOException e) {
                MRGSLog.error("Error create map from json string");
                Log.e("MRGService", e.getMessage(), e);
            }
            return map;
        }
    }

    /**
     * There is no emptiness check here, so an empty string reaches the JSONArray parser, which
     * rejects it, and the result is logged and null.
     */
    public static MRGSList listWithString(String json) {
        MRGSList list = null;
        try {
            list = parseList(json);
        } catch (IOException e) {
            MRGSLog.error("Error create list from json string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return list;
    }

    /**
     * Returns null if conversion throws. For example, a map holding "a" to a list of 1 and 2 gives
     * {"a":[1,2]}.
     */
    public static String stringWithMap(MRGSMap map) {
        String result = null;
        try {
            result = toJsonValue(map).toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return result;
    }

    public static String stringWithList(MRGSList list) {
        String result = null;
        try {
            result = toJsonValue(list).toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Convert MRGSMap to JSONObject and MRGSList to JSONArray, recursively.
     * <p/>
     * Other values are returned as they are.
     */
    private static Object toJsonValue(Object value) throws JSONException {
        Object converted = value;
        if (value instanceof MRGSMap) {
            JSONObject object = new JSONObject();
            MRGSMap map = (MRGSMap) value;
            for (Object key : map.keySet()) {
                // Nested maps and lists are converted before being stored, so the whole tree
                // becomes org.json types. Keys go through toString, so a key 5 becomes "5".
                converted = toJsonValue(map.get(key));
                object.put(key.toString(), converted);
            }
            return object;
        } else if (value instanceof MRGSList) {
            JSONArray array = new JSONArray();
            MRGSList list = (MRGSList) value;
            for (Object v : list) {
                converted = toJsonValue(v);
                array.put(converted);
            }
            return array;
        }

        return value;
    }

    /**
     * Convert a JSON value: JSONObject to MRGSMap, JSONArray to MRGSList, JSONObject.NULL to null.
     * <p/>
     * Other values are returned as they are.
     */
    private static Object fromJsonValue(Object value) throws JSONException {
        Object converted = value;
        // JSONObject.NULL becomes Java null, so the converted maps and lists hold null instead of
        // the org.json sentinel.
        if (value == JSONObject.NULL) {
            converted = null;
        } else if (value instanceof JSONObject) {
            converted = toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            converted = toList((JSONArray) value);
        }
        return converted;
    }

    /**
     * Convert a JSONObject to an MRGSMap.
     */
    public static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        // Each value goes through fromJsonValue, so nested objects become nested MRGSMaps and
        // arrays become MRGSLists.
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, fromJsonValue(object.get(key)));
        }
        return map;
    }

    /**
     * Convert a JSONArray to an MRGSList.
     */
    public static MRGSList toList(JSONArray array) throws JSONException {
        MRGSList list = new MRGSList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonValue(array.get(i)));
        }
        return list;
    }

    /**
     * Convert a JSONObject to a HashMap.
     */
    public static Map<String, Object> toHashMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Only the top level is a HashMap; nested values still become MRGSMap and MRGSList
            // through fromJsonValue.
            map.put(key, fromJsonValue(object.get(key)));
        }
        return map;
    }

    /*
        Вложенные мапы также превращаются в JSONObject со всем содержимым
     */
    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                json.put(key.toString(), toJSON(map.get(key)));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            // Map values recurse through toJSON, but Iterable elements are put as they are, so a
            // map inside a list is not converted here.
            for (Object value : ((Iterable) object)) {
                json.put(value);
            }
            return json;
        } else {
            return object;
        }
    }

    public static MRGSMap getMap(JSONObject object, String key) throws JSONException {
        // getJSONObject throws JSONException when the key is missing or its value is not an
        // object.
        return toMap(object.getJSONObject(key));
    }

    @NonNull
    public static String optString(@NonNull JSONObject object, String key) {
        return optString(object, key, "");
    }

    @NonNull
    public static String optString(@NonNull JSONObject object, String key, @NonNull String fallback) {
        // isNull is true both for a missing key and for an explicit JSON null, so both give the
        // fallback. Without it, Android's optString would return the text "null" for a JSON null.
        return object.isNull(key) ? fallback : object.optString(key, fallback);

    }

    public static boolean isEmptyObject(JSONObject object) {
        // names() is null for an object with no keys, so {} counts as empty and {"a":1} does not.
        return object.names() == null;
    }
}
