/*
 * Sets up the support feature when the service starts. init builds a MyGamesSupport from the
 * service's app context, the app id, the host config and the support params found in the module
 * and server configs. It installs that object as the base of the wrapper returned by
 * MRGSMyGamesSupport.getInstance() and registers the two profile handlers as upload listeners.
 * Later notification clicks and user changes go to the same wrapper, which passes them on only
 * when its base is a MyGamesSupport. The version string joins a fixed version and build number.
 */
package games.my.mrgs.support.internal;

import app.brarotor.IntegrationChecker;

import notifications.NotificationClickHandler;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.ApiUrlProvider;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.Module;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.internal.api.CancelProfileDeletionHandler;
import games.my.mrgs.support.internal.api.DeleteProfileHandler;
import games.my.mrgs.support.internal.utils.SupportUtilsKt;

import java.util.Map;

import org.json.JSONObject;

import server.AppInfo;
import games.my.mrgs.MRGSModule;

import users.VersionedModule;

final class MRGSMyGamesSupportModule extends MRGSLifecycleModule implements Module, NotificationClickHandler, VersionedModule {

    private static final String NOTIFICATION_NAME = "support";

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.MY_GAMES_SUPPORT.moduleName;
    }

    @Override
    public boolean init(@NonNull final MRGService service, @NonNull final MRGServiceParams params,
                        @NonNull final Map<Class<? extends MRGSModule>, MRGSModule> modulesParams,
                        @NonNull final Map<String, JSONObject> serviceConfigParams) {
        IntegrationChecker.getModule(SupportDiagnostic.class);
        // The service must be an MRGServiceImpl, because the app context, host config and upload
        // listeners come from methods of that class; any other type fails here with a
        // ClassCastException.
        final MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        final Context context = serviceImpl.getAppContext();
        final String appId = AppInfo.getInstance().getAppId();
        final ApiUrlProvider apiUrlProvider = serviceImpl.getHostConfig();
        // The same params object goes to the diagnostic module and to the support instance, so
        // what the diagnostic reports matches what the support instance was built with.
        final MRGSMyGamesSupportParams configParams =
                SupportUtilsKt.findMyGamesSupportParams(modulesParams, serviceConfigParams);

        final SupportDiagnostic integrationChecker = IntegrationChecker.getModule(SupportDiagnostic.class);
        integrationChecker.setParams(configParams);

        final MyGamesSupport myGamesSupport = new MyGamesSupport(
                context, appId, apiUrlProvider, params, configParams
        );

        // setBase replaces the wrapper's fake base, so calls made before this point got the fake's
        // "not initialized" errors and calls made after it reach the real instance.
        MyGamesSupportWrapper myGamesSupportWrapper = (MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance();
        myGamesSupportWrapper.setBase(myGamesSupport);

        // One handler instance serves both the remote and the local action name, so the listener
        // receives the result under either name.
        final DeleteProfileHandler deleteProfileHandler = new DeleteProfileHandler(myGamesSupport);
        serviceImpl.addUploadListener(DeleteProfileHandler.ACTION_REMOTE, deleteProfileHandler);
        serviceImpl.addUploadListener(DeleteProfileHandler.ACTION_LOCALE, deleteProfileHandler);

        final CancelProfileDeletionHandler cancelProfileDeletionHandler = new CancelProfileDeletionHandler(myGamesSupport);
        serviceImpl.addUploadListener(CancelProfileDeletionHandler.ACTION_REMOTE, cancelProfileDeletionHandler);
        serviceImpl.addUploadListener(CancelProfileDeletionHandler.ACTION_LOCALE, cancelProfileDeletionHandler);

        // No step returns false; a failed cast or constructor surfaces as an exception instead.
        return true;
    }

    @Override
    public void onNotificationClicked(MRGSMap notification) {
        // A null notification is logged and ignored.
        if (notification == null) {
            MRGSLog.vp("Notification data is null can't open Support notification.");
            return;
        }
        final Object ref = notification.get("ref");
        // Only notifications whose "ref" is "support" are handled, and others return silently;
        // calling equals on the constant keeps a missing ref from throwing.
        if (!NOTIFICATION_NAME.equals(ref)) {
            return;
        }

        // A missing "url" key and a key with a null value are both rejected.
        if (!notification.containsKey("url") || notification.get("url") == null) {
            MRGSLog.vp("Support notification does not contain ticket url information!");
            return;
        }

        MRGSLog.vp("SupportModule click on support notification: " + notification);
        // The wrapper drops the click unless the real instance has been installed by init.
        MyGamesSupportWrapper myGamesSupportWrapper = (MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance();
        myGamesSupportWrapper.clickOnNotification(notification);
    }

    @Override
    public void onUserChanged(String userId) {
        final MyGamesSupportWrapper myGamesSupportWrapper = (MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance();
        // The wrapper does not use this id; it only tells MyGamesSupport that the user changed.
        myGamesSupportWrapper.setUserId(userId);
    }

    @NonNull
    public String getBuild() {
        return String.valueOf(11443);
    }

    @NonNull
    public String getVersion() {
        return "6.38.4";
    }

    @Override
    public String getVersionString() {
        // For example, this gives "6.38.4:11443".
        return getVersion() + ":" + getBuild();
    }
}
