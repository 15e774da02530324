/*
 * Static helpers: read an MRGSMap value with a fallback, and put into a Map only non-null values.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

import java.util.Map;

public abstract class ValueUtils {

    /**
     * Any Throwable from the lookup, including one caused by null params, yields defaultValue.
     */
    public static Object getValueOr(MRGSMap params, String key, Object defaultValue) {
        try {
            final Object v = params.valueForKey(key);
            if (v != null) return v;
        } catch (Throwable ignored) {}

        return defaultValue;
    }

    /**
     * Returns put's previous value, or null when value is null.
     */
    public static Object putIfNotNull(Map map, String key, Object value) {
        if (value != null) {
            return map.put(key, value);
        }

        return null;
    }
}
