/*
 * Holds the current remote config in memory, loads it lazily from encrypted storage, and replaces
 * it when an upload reply carries a new one. uploadFinished parses the server reply, and setConfig
 * then stores the result, writes it to disk and notifies every registered listener, all under the
 * instance lock. getConfig reads the volatile field without locking on the fast path and takes the
 * lock only for the first disk load. The sending flag is kept locally and reaches the upload queue
 * only when applySendingEnabled is called.
 */
package app.tornerio.config;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.UploadQueue;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager extends ConfigProvider implements MRGSTransferManager.UploadCallback {

    /**
     * Volatile so the unlocked read in getConfig sees a fully built object; it stays null until a
     * config is loaded or received.
     */
    private volatile MRGSConfig config;
    private final ConfigStorage storage;
    private final List listeners;
    private boolean sendingEnabled;

    ConfigManager() {
        config = null;
        storage = new ConfigStorage();
        listeners = new ArrayList();
        sendingEnabled = false;
    }

    private void notifyListeners() {
        if (config != null) {
            // Iterating a copy lets a listener register another listener from inside its callback
            // without breaking this loop.
            List copy = new ArrayList(listeners);
            ListIterator listIterator = copy.listIterator();
            while (listIterator.hasNext()) {
                ((ConfigListener) listIterator.next()).onConfigChanged(config);
            }
        }
    }

    private void saveConfig() {
        if (config != null) {
            storage.save(config);
        }
    }

    private void setConfig(MRGSConfig config) {
        synchronized (this) {
            this.config = config;
            saveConfig();
            notifyListeners();
        }
    }

    @Override
    public MRGSConfig getConfig() {
        MRGSConfig config = this.config;
        if (config != null) {
            return config;
        }
        synchronized (this) {
            // Rechecked under the lock so racing threads read the file only once; if the load
            // gives null, the next call tries again.
            if (this.config == null) {
                this.config = storage.load();
            }
            config = this.config;
        }
        return config;
    }

    /**
     * Null listeners are ignored, and adding the same listener twice makes it get notified twice.
     */
    public synchronized void addListener(ConfigListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void setSendingEnabled(boolean sendingEnabled) {
        this.sendingEnabled = sendingEnabled;
    }

    public void applySendingEnabled() {
        UploadQueue.getApi().sendConfig(sendingEnabled);
    }

    @Override
    public void uploadFailed(MRGSMap data, String errorMessage, MRGSMap headers) {
        MRGSLog.vp(TAG + " update config, failed: " + errorMessage);
    }

    @Override
    public void uploadFinished(String result, MRGSMap headers) {
        MRGSMap resp = MRGSJson.mapWithString(result);
        // A reply without an action key is ignored silently, while a missing or empty response
        // goes to uploadFailed, which only logs.
        if (resp != null && resp.valueForKey("action") != null) {
            if (!resp.containsKey("response")) {
                uploadFailed(null, "response is null", headers);
                return;
            }
            MRGSMap response = (MRGSMap) resp.get("response");
            if (response == null || response.isEmpty()) {
                uploadFailed(null, "response is null", headers);
                return;
            }
            try {
                // On a JSON error the current config stays untouched, because setConfig runs only
                // after parsing succeeds.
                MRGSConfig config_from_action = MRGSConfig.parse(new JSONObject(response.asJsonString()));
                setConfig(config_from_action);
                MRGSLog.vp(TAG + " update config, successful: " + config_from_action.getOriginalJson());
            } catch (JSONException e) {
                uploadFailed(null, e.getMessage(), headers);
            }
        }
    }
}
