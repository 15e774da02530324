/*
 * Process-wide record of activity lifecycle state. registerCallbacks installs
 * ActivityStateCallbacks, which update the current state, the latest activity and the count of
 * started activities.
 */
package games.my.support.internal;

import android.app.Activity;
import android.app.Application;

import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityLifecycleTracker extends ActivityTrackerHolder {

    public static final String TAG = "MG" + ActivityLifecycleTracker.class.getSimpleName();
    public volatile LifecycleState state;
    public Activity activity;
    /**
     * Started minus stopped activities; moving from 0 to 1 marks the first start, and returning to
     * 0 marks the last stop.
     */
    public final AtomicInteger startCount;
    public ActivityLifecycleLogger uiController;

    public ActivityLifecycleTracker() {
        this.state = null;
        this.startCount = new AtomicInteger(0);
    }

    public final void registerCallbacks(final Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityStateCallbacks(this));
    }
}
