package games.my.mrgs.internal;

import games.my.mrgs.MRGSModule;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import org.json.JSONObject;

import java.util.Map;

/**
 * A pluggable part of the service, identified by name and version.
 */
public interface Module {
    String getName();

    String getVersionString();

    /**
     * The boolean result reports whether the module started. modules holds the params given for
     * each module, keyed by class; settings holds the settings blocks of MRGService.xml by name.
     */
    boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModule>, MRGSModule> modules,
                 Map<String, JSONObject> settings) throws ClassNotFoundException;
}
