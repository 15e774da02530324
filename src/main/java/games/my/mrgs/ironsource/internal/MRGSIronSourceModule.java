package games.my.mrgs.ironsource.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import config.AdRegistry;
import config.AdSessionEvent;
import config.RevenueConfig;

import dependencies.Dependencies;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSModule;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.ironsource.MRGSIronSource;

import java.util.Map;

import org.json.JSONObject;

/**
 * Lifecycle glue that sets up the IronSource singleton at init, passes later revenue configs to it
 * and reports app stops to the dispatcher.
 */
final class MRGSIronSourceModule extends MRGSLifecycleModule implements AdRegistry.AdModuleListener {

    @Override
    public void onDataReceived(@NonNull AdSessionEvent event) {
        RevenueConfig revenueConfig = event.getRevenueConfig();
        // A session event without a revenue config leaves the current config in place.
        if (revenueConfig != null) {
            MRGSIronSourceImpl ironSource = (MRGSIronSourceImpl) MRGSIronSource.getInstance();
            ironSource.updateRevenueConfig(revenueConfig);
        }
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getName() {
        return MRGSModules.IRON_SOURCE.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    @Override
    public String getVersionString() {
        // For example "6.25.0:11419".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(
            @NonNull MRGService service,
            @NonNull MRGServiceParams params,
            @NonNull Map<Class<? extends MRGSModule>, MRGSModule> lateInitModules,
            @NonNull Map<String, JSONObject> responses
    ) {
        Dependencies.register(IronSourceIntegration.class);

        Context context = MRGService.getAppContext();
        AdSessionEvent event = AdRegistry.getInstance().getEvent();
        RevenueConfig revenueConfig = null;
        // At init the session event may not exist yet, so setup can run with a null revenue config
        // and receive one later through onDataReceived.
        if (event != null) {
            revenueConfig = event.getRevenueConfig();
        }

        MRGSIronSourceImpl ironSource = (MRGSIronSourceImpl) MRGSIronSource.getInstance();
        IronSourceParams ironParams = new IronSourceParams(context, revenueConfig);
        ironSource.setup(ironParams);
        // Init always reports success.
        return true;
    }

    @Override
    public void onAppStop(@NonNull Activity activity) {
        AdEventDispatcher.instance.onAppStop();
    }
}
