package app.tornerio.config;

import org.json.JSONObject;

/**
 * The "zoneplay" block of the remote config, kept as given.
 */
public class ZonePlayConfig {
    private final JSONObject json;

    public ZonePlayConfig(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "ZonePlayConfig{" + json + '}';
    }
}
