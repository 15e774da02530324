/*
 * Parses the ironsource section of the remote config into two on/off flags and a list of named
 * revenue ranges. Each array entry becomes a Segment, and an entry that fails to parse is logged
 * and skipped rather than failing the whole config.
 */
package app.tornerio.config;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IronSourceConfig {
    /**
     * A missing maxRevenue becomes Double.MAX_VALUE, which leaves the range open-ended; a missing
     * minRevenue becomes NaN through optDouble.
     */
    public static class Segment {
        public final String name;
        public final double minRevenue;
        public final double maxRevenue;

        Segment(JSONObject json) {
            name = json.optString("name");
            minRevenue = json.optDouble("minRevenue");
            maxRevenue = json.optDouble("maxRevenue", Double.MAX_VALUE);
        }

        @Override
        public String toString() {
            return "Segment{" +
                    "name='" + name + '\'' +
                    ", minRevenue=" + minRevenue +
                    ", maxRevenue=" + maxRevenue +
                    '}';
        }
    }

    private final boolean segmentEnabled;
    private final boolean errorReportingEnabled;
    private final List segments;

    private IronSourceConfig(JSONObject json) {
        segments = new ArrayList();
        // Both flags need the exact integer 1, and a missing key counts as 0.
        segmentEnabled = json.optInt("segmentsEnabled") == 1;
        errorReportingEnabled = json.optInt("errorLoggingEnabled") == 1;

        // A missing or non-array segments key leaves the list empty.
        JSONArray array = json.optJSONArray("segments");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    // A non-object entry comes back null here, so the Segment constructor throws
                    // and the entry is dropped; for example, [obj, 5, obj] yields two segments.
                    segments.add(new Segment(array.optJSONObject(i)));
                } catch (Exception e) {
                    Log.d("MRGService", "Couldn't parse segment, cause: " + e);
                }
            }
        }
    }

    public static IronSourceConfig parse(JSONObject json) {
        return new IronSourceConfig(json);
    }

    public boolean isSegmentEnabled() {
        return segmentEnabled;
    }

    public boolean isErrorReportingEnabled() {
        return errorReportingEnabled;
    }

    @SuppressWarnings("unchecked")
    public List<Segment> getSegments() {
        return segments;
    }

    @Override
    public String toString() {
        return "IronSourceConfig{" +
                "isSegmentEnabled=" + segmentEnabled +
                "isErrorReportingEnabled=" + errorReportingEnabled +
                ", segments=" + segments +
                '}';
    }
}
