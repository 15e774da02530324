package app.brarotor;

import games.my.mrgs.MRGSMap;

/**
 * The facts sent to the server for the integration check.
 */
public final class CheckIntegrationRequest {
    private final MRGSMap params = new MRGSMap();

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    MRGSMap getParams() {
        return params;
    }
}
