package games.my.support.internal;

import android.app.Activity;

/**
 * Set on the lifecycle tracker once the support core is initialized: logs the app's activity
 * changes, and the app's coming to the foreground lets the core check the tickets again.
 */
public final class ActivityLifecycleLogger {
    private final SupportCore core;

    public ActivityLifecycleLogger(SupportCore core) {
        this.core = core;
    }

    public void onApplicationStarted(Activity activity) {
        Logger.log("Lifecycle", () -> "application started with " + activity);
        core.syncControllerUserId();
    }

    public static void logActivityPaused(Activity activity) {
        Logger.log("Lifecycle", () -> "paused " + activity);
    }

    public static void logActivityResumed(Activity activity) {
        Logger.log("Lifecycle", () -> "resumed " + activity);
    }

    public static void logActivityStopped(Activity activity) {
        Logger.log("Lifecycle", () -> "application stopped with " + activity);
    }
}
