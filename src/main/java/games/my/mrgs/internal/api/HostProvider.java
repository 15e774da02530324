package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

/**
 * The backend's hosts: the base host (country, oauth, compliance pages) and its API host, named by
 * the "-api" rule of RequestUtils.withApiSuffix. HostSwapInterceptor routes requests to them while
 * the provider is enabled; a custom host (MRGService.setHost) disables it.
 */
public final class HostProvider {
    private static final HostProvider instance = new HostProvider("mrgs.my.games");

    private final String host;
    private final String apiHost;
    private volatile boolean enabled = true;
    private volatile String lastFailedUrl;

    private HostProvider(String host) {
        this.host = host;
        this.apiHost = RequestUtils.withApiSuffix(host);
    }

    public static HostProvider getInstance() {
        return instance;
    }

    /**
     * Called once on the upload thread before the first request.
     */
    public void init() {
        MRGSLog.d("HostProvider: host " + host + ", api host " + apiHost + (enabled ? "" : " (disabled)"));
    }

    public String getHost() {
        return host;
    }

    public String getApiHost() {
        return apiHost;
    }

    public String primaryHost() {
        return host;
    }

    public String secondaryHost() {
        return apiHost;
    }

    public boolean isSwapEnabled() {
        return enabled;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    /**
     * Logs a request that failed on the network; the next success logs the recovery.
     */
    public void reportHostFailure(String url, IOException e) {
        lastFailedUrl = url;
        MRGSLog.d("HostProvider: request to " + url + " failed: " + e);
    }

    public void onRequestSucceeded() {
        String failed = lastFailedUrl;
        if (failed != null) {
            lastFailedUrl = null;
            MRGSLog.d("HostProvider: hosts answer again after the failure of " + failed);
        }
    }
}
