/*
 * Lifecycle module that starts push notifications for the service, then on each app start lets the
 * push manager handle it and may empty the notification tray. init must run first: it records the
 * tray-clearing flag that onAppStart reads and, except on the RSTORE platform, initializes
 * PushNotificationsManager with PushNotificationsService. As an integration callback it tells each
 * check request whether notifications are enabled, and passes the server's result map to the
 * integration module.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Context;

import app.brarotor.CheckIntegrationRequest;
import app.brarotor.IntegrationCallback;
import app.brarotor.IntegrationChecker;
import app.brarotor.ServerCheckResults;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

/**
 * The class contains {@link MRGService} notifications extension control mechanisms
 */
final class MRGSNotificationsModule extends MRGSLifecycleModule implements IntegrationCallback {

    /**
     * Stays true until init copies the value from params.
     */
    private boolean clearTrayEnabled = true;

    public String getBuild() {
        return String.valueOf(11443);
    }

    @Override
    public String getName() {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    public String getVersion() {
        return "6.38.4";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving 6.38.4:11443.
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map settings, Map deviceInfoMap) {
        IntegrationChecker.getModule(PushNotificationsService.class);
        Context context = MRGService.getAppContext();
        clearTrayEnabled = params.isClearNotificationTrayEnabled();
        // On RSTORE, init returns false and PushNotificationsManager.initialize is never called.
        if(params.getPlatform() == MRGSPlatform.RSTORE) {
            return false;
        }
        return PushNotificationsManager.initialize(context, params, PushNotificationsService.class, null);
    }

    @Override
    public void onAppStart(Activity activity) {
        if (PushNotificationsManager.isEnabled()) {
            PushNotificationsManager.handleAppStart();
            if (clearTrayEnabled) {
                // clearAll empties every stored group and cancels all notifications that are
                // showing.
                PushGroupingStorage.getInstance(activity.getApplicationContext()).clearAll(activity);
            }
        }
    }

    @Override
    public void onIntegrationResult(ServerCheckResults results) {
        // Passes the server results, as a map, to the integration module registered for
        // PushNotificationsService.
        IntegrationChecker.getModule(PushNotificationsService.class).handleIntegrationResult(results.getMap());
    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        // The flag is sent as 1 or 0 rather than as a boolean.
        request.putParam("is_using_mrgs_notifications", PushNotificationsManager.isEnabled() ? 1 : 0);
    }
}
