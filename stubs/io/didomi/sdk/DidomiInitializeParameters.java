// Stand-in for the Didomi consent SDK (io.didomi.sdk), which no registry serves: the initialization parameters.
package io.didomi.sdk;

public class DidomiInitializeParameters {
    public final String apiKey;

    public DidomiInitializeParameters(String apiKey) {
        this.apiKey = apiKey;
    }
}
