package app.brarotor;

import games.my.mrgs.MRGSMap;

/**
 * The server's answer to the integration request.
 */
public final class ServerCheckResults {
    private final MRGSMap map;

    ServerCheckResults(MRGSMap map) {
        this.map = map;
    }

    public MRGSMap getMap() {
        return map;
    }
}
