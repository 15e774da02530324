package games.my.mrgs.internal.lifecycle;

import android.app.Activity;

import games.my.mrgs.internal.diagnostics.DiagnosticsMonitor;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

import storage.ExecutorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's foreground state as the watcher reports it. The app starts with its first started
 * activity and stops when the last one stops. A listener added while the app is in the foreground
 * first receives the start (and the resume of the current activity) that it missed.
 */
public final class LifecycleMonitor {
    private static final LifecycleMonitor instance = new LifecycleMonitor();

    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities;
    private boolean resumed;
    private WeakReference<Activity> current = new WeakReference<>(null);

    private LifecycleMonitor() {
    }

    public static LifecycleMonitor getInstance() {
        return instance;
    }

    /**
     * Runs on the main thread.
     */
    public void addListener(final LifecycleListener listener) {
        ExecutorUtils.runOnMainThread(() -> {
            DiagnosticsMonitor diagnostics = SelfDiagnostics.monitor;
            Activity activity = getCurrentActivity();
            if (startedActivities == 0) {
                diagnostics.markNoMissedEvent();
            } else if (activity == null) {
                diagnostics.markMissedEventBlocked();
            } else {
                listener.onApplicationStarted(activity);
                if (resumed) {
                    listener.onActivityResumed(activity);
                    diagnostics.markMissedTwoEvents();
                } else {
                    diagnostics.markMissedOneEvent();
                }
            }
            listeners.add(listener);
        });
    }

    public Activity getCurrentActivity() {
        return current.get();
    }

    public boolean isAppActive() {
        return startedActivities > 0;
    }

    /**
     * The state for the self-diagnostics report.
     */
    public Object dump() {
        Map<String, Object> state = new HashMap<>();
        state.put("started_activities", startedActivities);
        state.put("resumed", resumed);
        Activity activity = getCurrentActivity();
        state.put("current_activity", activity != null ? activity.getClass().getName() : null);
        state.put("listeners", listeners.size());
        return state;
    }

    void activityStarted(Activity activity) {
        current = new WeakReference<>(activity);
        if (startedActivities++ == 0) {
            for (LifecycleListener l : listeners) {
                l.onApplicationStarted(activity);
            }
        }
    }

    void activityResumed(Activity activity) {
        current = new WeakReference<>(activity);
        resumed = true;
        for (LifecycleListener l : listeners) {
            l.onActivityResumed(activity);
        }
    }

    void activityPaused(Activity activity) {
        resumed = false;
        for (LifecycleListener l : listeners) {
            l.onActivityPaused(activity);
        }
    }

    void activityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            for (LifecycleListener l : new ArrayList<>(listeners)) {
                l.onApplicationStopped(activity);
            }
        }
    }

    void activityDestroyed(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    public interface LifecycleListener {
        void onApplicationStarted(Activity activity);

        void onApplicationStopped(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityResumed(Activity activity);
    }
}
