package games.my.mrgs.internal;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

/**
 * A pluggable part of the service, identified by name and version.
 */
public interface Module {
    String getName();

    String getVersionString();

    /**
     * The boolean result reports whether the module started.
     */
    boolean init(MRGService service, MRGServiceParams params, Map output, Map input) throws ClassNotFoundException;
}
