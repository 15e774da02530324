/*
 * Declares four callbacks, each taking an Activity: two for activity start and stop, two for app
 * start and stop.
 */
package games.my.mrgs.internal;

import android.app.Activity;

public interface ActivityLifecycleListener {
    void onStart(Activity activity);
    void onStop(Activity activity);
    void onAppStart(Activity activity);
    void onAppStop(Activity activity);
}
