/*
 * Represents one metric event as a flat key-value map that Builder fills, toJson serializes for
 * storage and fromJson restores. A Builder made from a metric id or code starts with value 1,
 * level 0 and objectId 0. toBuilder copies an existing event's map, so enrichers can add keys
 * without changing the original event.
 */
package mrgs.metrics;

import games.my.mrgs.MRGSUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricEvent {
    final Map params;

    /**
     * For example, ofMetricId(7).withValue(3).build() yields metricId 7, value 3, level 0 and
     * objectId 0, plus the current eventTime.
     */
    public static Builder ofMetricId(int metricId) {
        return new Builder(metricId);
    }

    public static Builder ofMetricCode(String metricCode) {
        return new Builder(metricCode);
    }

    static MetricEvent fromJson(JSONObject json) {
        return new MetricEvent(json);
    }

    Builder toBuilder() {
        return new Builder(this);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // putOpt skips null keys and values, matching the null filtering in fromJson and
            // withParam.
            json.putOpt((String) entry.getKey(), entry.getValue());
        }

        return json;
    }

    private MetricEvent(Builder builder) {
        params = builder.params;
    }

    private MetricEvent(JSONObject json) {
        params = new HashMap();
        Iterator keys = json.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = json.opt(key);

            if (key != null && value != null) {
                params.put(key, value);
            }
        }
    }

    public static class Builder {
        private final Map params = new HashMap();

        public MetricEvent build() {
            // build() stamps eventTime only when it is not yet set, so an event rebuilt through
            // toBuilder() keeps its original time.
            if (!params.containsKey("eventTime")) {
                params.put("eventTime", MRGSUtils.currentTimeSeconds());
            }
            return new MetricEvent(this);
        }

        Builder withParam(String key, Object value) {
            if (key != null && value != null) {
                params.put(key, value);
            }

            return this;
        }

        /**
         * Unlike withParam, these int setters always overwrite, because a primitive value can
         * never be null.
         */
        public Builder withLevel(int level) {
            params.put("level", level);
            return this;
        }

        public Builder withObjectId(int objectId) {
            params.put("objectId", objectId);
            return this;
        }

        public Builder withValue(int value) {
            params.put("value", value);
            return this;
        }

        private Builder() {
            params.put("value", 1);
            params.put("level", 0);
            params.put("objectId", 0);
        }

        private Builder(String metricCode) {
            this();
            params.put("metricCode", metricCode);
        }

        private Builder(int metricId) {
            this();
            params.put("metricId", metricId);
        }

        /**
         * Unlike the id and code constructors, this one does not call this(), so the defaults are
         * not reapplied over the copied values.
         */
        private Builder(MetricEvent event) {
            params.putAll(event.params);
        }
    }
}
