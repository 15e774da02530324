/*
 * Sends an event without the duplicate check of the cached variant. The background step returns
 * the event JSON as text, and the result goes to each plugin whose id is in eventIds before the
 * base dispatch runs.
 */
package app.showcase.events;

import core.PluginManager;

import plugins.Plugin;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

public class EventSendTask extends EventTask {

    public EventSendTask(EventRunner.Delegate delegate, HashSet eventIds, JSONObject eventJSON, long eventTime) {
        super(delegate, eventIds, eventJSON, eventTime);
    }

    @Override
    protected void dispatchResult(String response) {
        // Unlike the cached task, listeners are told even when the response is null or empty.
        notifyListeners(response);
        super.dispatchResult(response);
    }

    private void notifyListeners(String resultCode) {
        PluginManager manager = PluginManager.getInstance();
        if (manager == null) {
            return;
        }
        Collection<Plugin> plugins = manager.getPlugins();
        for (Plugin plugin : plugins) {
            if (eventIds.contains(plugin.getId())) {
                plugin.getEventListener().onEventSent(resultCode, eventTime);
            }
        }
    }

    @Override
    protected String doInBackground(Object... voids) {
        return eventJSON.toString();
    }


    @Override
    protected void onPostExecute(Object result) {
        final String resultCode = (String) result;
        dispatchResult(resultCode);
    }
}
