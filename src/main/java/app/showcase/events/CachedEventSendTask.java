/*
 * Sends a cached event, skipping it when its JSON matches the delegate's last recorded event, and
 * tells the plugins whose ids are in eventIds that the cached event went out. The background step
 * yields either the JSON text or null, and onPostExecute passes that into dispatchResult.
 */
package app.showcase.events;

import android.text.TextUtils;

import core.PluginManager;

import plugins.Plugin;

import utils.JsonUtils;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

public class CachedEventSendTask extends EventTask {


    public CachedEventSendTask(EventRunner.Delegate delegate, HashSet eventIds, JSONObject eventJSON, long eventTime) {
        super(delegate, eventIds, eventJSON, eventTime);
    }

    @Override
    protected void dispatchResult(String response) {

        // A skipped duplicate yields null here, so plugins hear nothing about it, while the base
        // dispatch still runs for every result.
        if (!TextUtils.isEmpty(response))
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
                plugin.getEventListener().onCachedEventSent(resultCode, eventTime);
            }
        }
    }

    @Override
    protected String doInBackground(Object... voids) {
        // Skip the event when it matches the last one handed to the delegate
        if (JsonUtils.isSame(eventJSON, delegate.getLastEvent()))
            return null;
        // Recorded before returning so that the next identical event is dropped.
        delegate.setLastEvent(eventJSON);
        return eventJSON.toString();
    }

    @Override
    protected void onPostExecute(Object result) {
        final String resultCode = (String) result;
        dispatchResult(resultCode);
    }
}
