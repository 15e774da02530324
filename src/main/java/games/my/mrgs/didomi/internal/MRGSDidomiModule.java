/*
 * Registers the Didomi consent module with the service lifecycle. init only queries
 * IntegrationChecker for DidomiComponent and always reports success. Each activity start asks the
 * MRGSDidomi singleton to refresh its state, so consent status is re-read whenever the app comes
 * to the foreground.
 */
package games.my.mrgs.didomi.internal;

import app.brarotor.IntegrationChecker;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSModule;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

final class MRGSDidomiModule extends MRGSLifecycleModule {
    @Override
    public String getName() {
        return MRGSModules.DIDOMI.moduleName;
    }

    public String getVersion() {
        return "6.22.1";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    public String getBuild() {
        return String.valueOf(11416);
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params, @NonNull Map<Class<? extends MRGSModule>, MRGSModule> modules,
                        @NonNull Map<String, JSONObject> settings) {
        IntegrationChecker.getModule(DidomiComponent.class);
        return true;
    }

    /**
     * The cast holds because MRGSDidomi.getInstance only ever creates an MRGSDidomiImpl. The first
     * start therefore also creates the singleton if nothing has requested it yet.
     */
    @Override
    public void onStart(@NonNull Activity activity) {
        ((MRGSDidomiImpl) MRGSDidomi.getInstance()).refreshState();
    }
}
