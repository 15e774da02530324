/*
 * Lifecycle module that connects IronSource to MRGS. init builds IronSourceParams from the app
 * context and whatever IronSource config the ConfigProvider holds at that moment, then passes them
 * to the MRGSIronSourceImpl singleton. onConfigChanged later replaces the revenue config on that
 * same singleton, and app stop is forwarded to AdEventDispatcher.
 */
package games.my.mrgs.ironsource.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import app.brarotor.IntegrationChecker;
import app.tornerio.config.ConfigProvider;
import app.tornerio.config.IronSourceConfig;
import app.tornerio.config.MRGSConfig;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSModule;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.ironsource.MRGSIronSource;

import java.util.Map;

import org.json.JSONObject;

final class MRGSIronSourceModule extends MRGSLifecycleModule implements ConfigProvider.ConfigListener {

    @Override
    public void onConfigChanged(@NonNull MRGSConfig event) {
        IronSourceConfig revenueConfig = event.getIronSourceConfig();
        // A config without an IronSource section leaves the revenue config already applied in
        // place.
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
        // Joins version and build with a colon, giving "6.25.0:11419".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(
            @NonNull MRGService service,
            @NonNull MRGServiceParams params,
            @NonNull Map<Class<? extends MRGSModule>, MRGSModule> lateInitModules,
            @NonNull Map<String, JSONObject> responses
    ) {
        IntegrationChecker.getModule(IronSourceIntegration.class);

        Context context = MRGService.getAppContext();
        // No config may exist yet at init time. The singleton is then set up with a null revenue
        // config and only receives one through onConfigChanged.
        MRGSConfig event = ConfigProvider.getInstance().getConfig();
        IronSourceConfig revenueConfig = null;
        if (event != null) {
            revenueConfig = event.getIronSourceConfig();
        }

        MRGSIronSourceImpl ironSource = (MRGSIronSourceImpl) MRGSIronSource.getInstance();
        IronSourceParams ironParams = new IronSourceParams(context, revenueConfig);
        ironSource.setup(ironParams);
        // Success is reported unconditionally once setup returns.
        return true;
    }

    @Override
    public void onAppStop(@NonNull Activity activity) {
        AdEventDispatcher.instance.onAppStop();
    }
}
