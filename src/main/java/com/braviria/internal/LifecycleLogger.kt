/*
 * Activity lifecycle callbacks that log each logged transition and feed the shared state in
 * LifecycleWatcher. Resumes and pauses go to activityEvents as ActivityResumed and ActivityPaused.
 * Starts and stops move the shared startedCount, and crossing zero emits a SessionEvent.
 */
package com.braviria.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

internal class LifecycleLogger : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d("LifecycleWatcher", "onActivityCreated with activity: $activity")
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d("LifecycleWatcher", "onActivityStarted with activity: $activity")
        // getAndIncrement returns the old value, so only the 0 to 1 step emits STARTED. For
        // example, starting A then B reads 0 and then 1, which gives a single emission.
        if (startedCount.getAndIncrement() == 0)
            // tryEmit never suspends. If lagging collectors have filled the flow's buffer, the
            // event is dropped.
            lifecycleEvents.tryEmit(SessionEvent.STARTED)
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d("LifecycleWatcher", "onActivityResumed with activity: $activity")
        activityEvents.tryEmit(ActivityResumed(activity))
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d("LifecycleWatcher", "onActivityPaused with activity: $activity")
        activityEvents.tryEmit(ActivityPaused(activity))
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d("LifecycleWatcher", "onActivityStopped with activity: $activity")
        // decrementAndGet returns the new value, so only the step from 1 to 0 emits STOPPED, when
        // the last started activity stops.
        if (startedCount.decrementAndGet() == 0)
            lifecycleEvents.tryEmit(SessionEvent.STOPPED)
    }

    /**
     * Saved instance state is neither logged nor reported.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        Log.d("LifecycleWatcher", "onActivityDestroyed with activity: $activity")
    }

}
