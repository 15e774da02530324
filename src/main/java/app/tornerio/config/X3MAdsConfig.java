/*
 * Keeps the raw mediation mapping object from the x3mads section of the remote config.
 */
package app.tornerio.config;

import org.json.JSONObject;

public class X3MAdsConfig {
    private final JSONObject mediationMapping;

    public X3MAdsConfig(JSONObject json) {
        // Null when the key is absent or its value is not a JSON object.
        mediationMapping = json.optJSONObject("mediationMapping");
    }

    @Override
    public String toString() {
        return "X3MAdsConfig{" +
                "mediationMapping=" + mediationMapping +
                '}';
    }
}
