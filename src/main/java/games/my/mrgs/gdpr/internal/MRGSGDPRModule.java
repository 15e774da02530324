/*
 * Connects the GDPR component to the module lifecycle. init takes the shared MRGSGDPR instance,
 * and each app start first forwards to it, then asks AgeGateManager to send its events in the
 * background using the app id and key from AppInfo. The gdpr field stays null until init runs, so
 * an onAppStart that arrives earlier skips only the GDPR call.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSModule;
import games.my.mrgs.age.gate.internal.AgeGateManager;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.Map;

import server.AppInfo;

import org.json.JSONObject;

final class MRGSGDPRModule extends MRGSLifecycleModule {
    @VisibleForTesting
    @Nullable GDPR gdpr;

    public String getBuild() {
        return String.valueOf(11431);
    }

    @Override
    @NonNull
    public String getName() {
        return MRGSModules.GDPR.moduleName;
    }

    public String getVersion() {
        return "6.33.0";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.33.0:11431".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params, @NonNull Map<Class<? extends MRGSModule>,
            MRGSModule> modules, @NonNull Map<String, JSONObject> data) {
        // The cast assumes getInstance returns a GDPR and throws ClassCastException for any other
        // implementation. The service, params, modules and data arguments are not read, and init
        // always reports success.
        gdpr = (GDPR) MRGSGDPR.getInstance();
        return true;
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        if (gdpr != null) {
            gdpr.handleAppStart();
        }
        // The app context comes from the one MRGServiceImpl stored, which MRGSInitProvider sets
        // during startup.
        Context context = ((MRGServiceImpl) MRGService.getInstance()).getAppContext();
        AgeGateManager.INSTANCE.sendEventsInBackground(context, AppInfo.getInstance().getAppId(), AppInfo.getInstance().getAppKey());
    }
}
