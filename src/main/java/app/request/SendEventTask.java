/*
 * Serializes the inherited params in the background. On completion it sends that string with the
 * inherited timestamp to each registered module whose name is in eventNames, then notifies the
 * listener.
 */
package app.request;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

import modules.TrackedModule;
import registry.ModuleRegistry;

public class SendEventTask extends EventTrackingTask {

    public SendEventTask(final JsonSource source,
                         final HashSet eventNames,
                         final JSONObject params,
                         final long timestamp) {
        super(source, eventNames, params, timestamp);
    }

    public String buildPayload(final Object... objects) {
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

    /**
     * Unlike the tracking task, this sends the event unconditionally, and modules are reached
     * before the listener fires.
     */
    @Override
    public void notifyResult(final String result) {
        sendEvent(result);
        super.notifyResult(result);
    }

    private void sendEvent(final String result) {
        final ModuleRegistry bs = ModuleRegistry.getInstance();
        // With no registry instance nothing is sent, but the listener is still notified.
        if (bs != null) {
            for (final TrackedModule module : (Collection<TrackedModule>) bs.getModules()) {
                if (eventNames.contains(module.getName())) {
                    module.getTracker().send(result, timestamp);
                }
            }
        }
    }
}
