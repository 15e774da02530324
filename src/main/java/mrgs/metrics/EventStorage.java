/*
 * Persists pending metric events in one private SharedPreferences file as a single JSON array
 * string, with a separate stored count. Each add loads the whole array, appends one event and
 * writes it back. readAndClear parses every entry and then wipes both keys. Both methods lock on
 * this instance, so a read-and-clear cannot interleave with an add on the same storage object.
 */
package mrgs.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventStorage {
    private final Context context;

    EventStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return this.context.getSharedPreferences("mrgs_metric_event_storage", 0);
    }

    private JSONArray loadEvents() {
        // A missing key falls back to "[]", and unparsable text also yields an empty array, so
        // callers never see a parse failure.
        String jsonAsStr = this.prefs().getString("events", "[]");

        try {
            return new JSONArray(jsonAsStr);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void addEvent(MetricEvent event) {
        synchronized (this) {
            JSONArray eventsJson = loadEvents();

            try {
                eventsJson.put(event.toJson());
                this.prefs().edit().putString("events", eventsJson.toString()).putInt("count", eventsJson.length()).apply();
            } catch (JSONException e) {
                MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + e);
            }

        }
    }

    public int getCount() {
        synchronized (this) {
            return this.prefs().getInt("count", 0);
        }
    }

    public List readAndClear() {
        List result;

        synchronized (this) {
            result = new ArrayList();
            JSONArray eventsJson = loadEvents();

            for (int i = 0; i < eventsJson.length(); ++i) {
                try {
                    JSONObject eventJson = eventsJson.getJSONObject(i);
                    result.add(MetricEvent.fromJson(eventJson));
                } catch (JSONException e) {
                    MRGSLog.d("MRGSMetrics readAndClear failed, cause: " + e);
                }
            }

            // A null string removes the key, so the next load falls back to the default array.
            // Entries that failed to parse above are dropped along with the rest.
            this.prefs().edit().putString("events", (String) null).putInt("count", 0).apply();
        }

        return result;
    }
}
