package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the activities of the application from process start (MRGSInitProvider starts it) and
 * reports them to the lifecycle monitor.
 */
public final class LifecycleWatcherImpl implements Application.ActivityLifecycleCallbacks {
    private final LifecycleMonitor monitor;
    private Application application;

    LifecycleWatcherImpl(LifecycleMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Registers once per application; later calls with the same application do nothing.
     */
    public synchronized void start(Application application) {
        if (this.application != application) {
            this.application = application;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        monitor.activityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        monitor.activityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        monitor.activityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        monitor.activityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        monitor.activityDestroyed(activity);
    }
}
