/*
 * Tracks params only when they differ from the JSON the source already holds. The background step
 * compares and stores them. The completion step tracks the string with each module named in
 * eventNames before notifying the listener.
 */
package app.request;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

import modules.TrackedModule;
import registry.ModuleRegistry;
import utils.JsonUtils;

public class TrackEventTask extends EventTrackingTask {

    public TrackEventTask(final JsonSource source,
                          final HashSet eventNames,
                          final JSONObject params,
                          final long timestamp) {
        super(source, eventNames, params, timestamp);
    }

    public String buildPayload(final Object... objects) {
        final JSONObject storedParams = source.getJson();
        // Unchanged params return null, so nothing is delivered and nothing is tracked.
        if (JsonUtils.isEqual(params, storedParams)) {
            return null;
        }

        // Stored before returning, so the next task compares against these params.
        source.deliver(params);
        return params.toString();
    }

    @Override
    public Object doInBackground(final Object[] objects) {
        return buildPayload(objects);
    }

    @Override
    public void onPostExecute(final Object result) {
        notifyResult((String) result);
    }

    @Override
    public void notifyResult(final String result) {
        // An empty result means nothing changed; the listener is notified either way.
        if (!TextUtils.isEmpty(result)) {
            sendEvent(result);
        }
        super.notifyResult(result);
    }

    private void sendEvent(final String result) {
        final ModuleRegistry bs = ModuleRegistry.getInstance();
        if (bs != null) {
            for (final TrackedModule module : (Collection<TrackedModule>) bs.getModules()) {
                if (eventNames.contains(module.getName())) {
                    module.getTracker().track(result, timestamp);
                }
            }
        }
    }
}
