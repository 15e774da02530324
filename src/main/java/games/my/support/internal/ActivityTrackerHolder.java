/*
 * Lazily creates the single ActivityLifecycleTracker with double-checked locking; the volatile
 * field lets later unlocked reads see the finished object.
 */
package games.my.support.internal;

public abstract class ActivityTrackerHolder {

    public static volatile ActivityLifecycleTracker instance;

    public static ActivityTrackerHolder getInstance() {
        if (instance == null) {
            synchronized (ActivityTrackerHolder.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleTracker();
                }
            }
        }
        return instance;
    }
}
