package games.my.mrgs.zone.play.internal;

import android.app.Activity;

import games.my.mrgs.MRGSModule;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A module of the test build under the name MRGSModules.ZONE_PLAY gives (no module of the app
 * has it): it records what the loader hands it.
 */
public final class MRGSZonePlayModule extends MRGSLifecycleModule {
    public static volatile MRGServiceParams params;
    public static volatile Map<String, JSONObject> settings;
    public static final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public String getName() {
        return "MRGSZonePlayModule";
    }

    @Override
    public String getVersionString() {
        return "test:1";
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModule>, MRGSModule> modules,
                        Map<String, JSONObject> settings) {
        MRGSZonePlayModule.params = params;
        MRGSZonePlayModule.settings = settings;
        return true;
    }

    @Override
    public void onAppStart(Activity activity) {
        events.add("appStart");
    }

    @Override
    public void onAppStop(Activity activity) {
        events.add("appStop");
    }
}
