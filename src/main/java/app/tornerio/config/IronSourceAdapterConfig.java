/*
 * Reads one flag from the ironsource-adapter section of the remote config and exposes it
 * read-only.
 */
package app.tornerio.config;

import org.json.JSONObject;

public class IronSourceAdapterConfig {

    private final boolean isLoadWhileShow;

    private IronSourceAdapterConfig(JSONObject json) {
        // optInt gives 0 for a missing or non-numeric key, so only the exact value 1 turns the
        // flag on; a value of 2 leaves it off.
        this.isLoadWhileShow = json.optInt("loadWhileShow") == 1;
    }

    public static IronSourceAdapterConfig parse(JSONObject json) {
        return new IronSourceAdapterConfig(json);
    }

    public boolean isLoadWhileShowEnabled() {
        return isLoadWhileShow;
    }

    @Override
    public String toString() {
        return "IronSourceAdapterConfig{" +
                "isLoadWhileShow=" + isLoadWhileShow +
                '}';
    }
}
