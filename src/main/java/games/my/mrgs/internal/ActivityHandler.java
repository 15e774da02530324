package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import api.AnalyticsApi;
import app.tornerio.config.ConfigProvider;
import app.tornerio.config.MRGSConfig;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModule;
import games.my.mrgs.MRGServiceParams;
import init.InitTracker;
import notifications.NotificationClickHandler;
import users.VersionedModule;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The module loader. init loads each MRGSModules entry whose class is in the app, hands it the
 * params and settings, and keeps the modules that started; app and activity lifecycle events, user
 * changes, config changes and notification clicks are then passed on to them.
 */
public final class ActivityHandler {
    private final List<Module> modules = Collections.synchronizedList(new ArrayList<>());

    void init(MRGServiceImpl service, MRGServiceParams params,
              Map<Class<? extends MRGSModule>, MRGSModule> moduleParams, Map<String, JSONObject> settings) {
        for (MRGSModules entry : MRGSModules.values()) {
            Class<?> moduleClass;
            try {
                moduleClass = Class.forName(entry.getFullName());
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                java.lang.reflect.Constructor<?> constructor = moduleClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                Module module = (Module) constructor.newInstance();
                if (module.init(service, params, moduleParams, settings)) {
                    modules.add(module);
                    MRGSLog.d("MRGService module " + module.getName() + " " + module.getVersionString() + " started");
                } else {
                    MRGSLog.warning("MRGService module " + entry.moduleName + " didn't start");
                }
            } catch (Throwable t) {
                MRGSLog.error("MRGService module " + entry.moduleName + " failed to load", t);
            }
        }
    }

    public List<Module> getModules() {
        return new ArrayList<>(modules);
    }

    void onApplicationStarted(Activity activity) {
        for (ActivityLifecycleListener module : lifecycleModules()) {
            module.onAppStart(activity);
        }
    }

    void onApplicationStopped(Activity activity) {
        for (ActivityLifecycleListener module : lifecycleModules()) {
            module.onAppStop(activity);
        }
    }

    void onActivityResumed(Activity activity) {
        for (ActivityLifecycleListener module : lifecycleModules()) {
            module.onStart(activity);
        }
    }

    void onActivityPaused(Activity activity) {
        for (ActivityLifecycleListener module : lifecycleModules()) {
            module.onStop(activity);
        }
    }

    void sendRequest(MRGSMap request) {
        MRGSTransferManager.send(request);
    }

    /**
     * The current user id (null after logout) becomes the analytics customer id.
     */
    void notifyAction(String userId) {
        AnalyticsApi analytics = getUserStorage();
        if (analytics != null) {
            analytics.setCustomerUserId(userId);
        }
        for (Module module : getModules()) {
            if (module instanceof VersionedModule) {
                ((VersionedModule) module).onUserChanged(userId);
            }
        }
    }

    void onConfigChanged(MRGSConfig config) {
        for (Module module : getModules()) {
            if (module instanceof ConfigProvider.ConfigListener) {
                ((ConfigProvider.ConfigListener) module).onConfigChanged(config);
            }
        }
    }

    void onNotificationClicked(MRGSMap notification) {
        for (Module module : getModules()) {
            if (module instanceof NotificationClickHandler) {
                ((NotificationClickHandler) module).onNotificationClicked(notification);
            }
        }
    }

    /**
     * The AppsFlyer id from the analytics module, or null without it.
     */
    String getIdentifier(Context context) {
        AnalyticsApi analytics = getUserStorage();
        return analytics != null ? analytics.getAppsFlyerId() : null;
    }

    AnalyticsApi getUserStorage() {
        return find(AnalyticsApi.class);
    }

    InitTracker getInitTracker() {
        return find(InitTracker.class);
    }

    AnalyticsHandle getInitStats() {
        return find(AnalyticsHandle.class);
    }

    private <T> T find(Class<T> type) {
        for (Module module : getModules()) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    private List<ActivityLifecycleListener> lifecycleModules() {
        List<ActivityLifecycleListener> list = new ArrayList<>();
        for (Module module : getModules()) {
            if (module instanceof ActivityLifecycleListener) {
                list.add((ActivityLifecycleListener) module);
            }
        }
        return list;
    }
}
