/*
 * Registers the UMP part as a lifecycle module. It reports its name and a version string, hands
 * UmpStatusInfo to IntegrationChecker on init, and on start switches on the shared metric buffer
 * so that queued metrics get sent.
 */
package games.my.mrgs.ump.internal;

import android.app.Activity;

import app.brarotor.IntegrationChecker;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.ump.MRGSUmp;

import java.util.Map;

final class MRGSUmpModule extends MRGSLifecycleModule {

    public MRGSUmpModule() {}

    @Override
    public final String getName() {
        return MRGSModules.UMP.moduleName;
    }

    public final String getVersion() {
        return "6.38.4";
    }

    public final String getBuild() {
        return String.valueOf(11443);
    }

    @Override
    public final String getVersionString() {
        // Joins version and build with a colon, giving "6.38.4:11443".
        return getVersion() + ':' + getBuild();
    }

    @Override
    public final boolean init(final MRGService service, final MRGServiceParams params, final Map extras, final Map config) {
        IntegrationChecker.getModule(UmpStatusInfo.class);
        return true;
    }

    @Override
    public final void onStart(final Activity activity) {
        final UmpImpl core = (UmpImpl) MRGSUmp.getInstance();
        final UmpMetricBuffer tracker = core.getTracker().getValue();
        // Enabling before flush sends metrics recorded from now on straight away, while flush
        // sends those queued earlier.
        tracker.enabled = true;
        tracker.flush();
    }
}
