/*
 * Application-wide activity callbacks that write into one ActivityLifecycleTracker. Each pause,
 * resume, start or stop sets its state, and resumes and the first start record the activity. The
 * started count shows when the first activity starts or the last one stops. Logging happens only
 * when the tracker has an ActivityLifecycleLogger set.
 */
package games.my.support.internal;

import android.app.Activity;
import android.util.Log;

public final class ActivityStateCallbacks extends LifecycleCallbacksAdapter {

    public final ActivityLifecycleTracker tracker;

    public ActivityStateCallbacks(final ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        Log.d(ActivityLifecycleTracker.TAG, "onActivityPaused with activity: " + activity);
        this.tracker.state = LifecycleState.ON_PAUSE;
        if (this.tracker.uiController != null) {
            ActivityLifecycleLogger.logActivityPaused(activity);
        }
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        Log.d(ActivityLifecycleTracker.TAG, "onActivityResumed with activity: " + activity);
        this.tracker.state = LifecycleState.ON_RESUME;
        // Every resume replaces the stored activity, so it follows the activity most recently
        // brought to the front.
        this.tracker.activity = activity;
        if (this.tracker.uiController != null) {
            ActivityLifecycleLogger.logActivityResumed(activity);
        }
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
        Log.d(ActivityLifecycleTracker.TAG, "onActivityStarted with activity: " + activity);
        this.tracker.state = LifecycleState.ON_START;
        // getAndIncrement returns the old value, so only the step from 0 to 1 runs the block; a
        // second activity starting sees 1 and is skipped.
        final int count = this.tracker.startCount.getAndIncrement();
        if (count == 0) {
            this.tracker.activity = activity;
            final ActivityLifecycleLogger logger = this.tracker.uiController;
            if (logger != null) {
                logger.onApplicationStarted(activity);
            }
        }
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
        Log.d(ActivityLifecycleTracker.TAG, "onActivityStopped with activity: " + activity);
        this.tracker.state = LifecycleState.ON_STOP;
        // decrementAndGet returns the new value, so only the stop that brings the count from 1 to
        // 0 reaches the logger.
        final int count = this.tracker.startCount.decrementAndGet();
        if (count == 0) {
            final ActivityLifecycleLogger logger = this.tracker.uiController;
            if (logger != null) {
                ActivityLifecycleLogger.logActivityStopped(activity);
            }
        }
    }
}
