/*
 * Process-wide lifecycle state: replaying shared flows for session and activity events, a
 * started-activity counter and a one-time registration guard. register installs one
 * LifecycleLogger on the Application, which then updates the counter and emits into both flows.
 * Collectors read through the read-only shared views.
 */
package com.braviria.internal

import android.app.Application
import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * replay = 1 hands each new collector the latest session event. extraBufferCapacity gives lagging
 * collectors room for 10 more events before tryEmit fails.
 */
internal val lifecycleEvents = MutableSharedFlow<SessionEvent>(
    replay = 1,
    extraBufferCapacity = 10
)
internal val lifecycleState = lifecycleEvents.asSharedFlow()

/**
 * Carries ActivityResumed and ActivityPaused values under the type Any, so collectors have to
 * check the type.
 */
internal val activityEvents = MutableSharedFlow<Any>(
    replay = 1,
    extraBufferCapacity = 10
)
private val activityState = activityEvents.asSharedFlow()

private val registered = AtomicBoolean(false)

// Number of started activities; 0 means the app is in the background
internal val startedCount = AtomicInteger(0)

internal fun register(application: Application): Boolean {
    // compareAndSet lets only the first call register the callbacks, even when calls race across
    // threads. Every later call adds nothing and returns false.
    if (registered.compareAndSet(false, true)) {
        Log.d("LifecycleWatcher", "Starting lifecycle watcher.")
        application.registerActivityLifecycleCallbacks(LifecycleLogger())
        return true
    } else {
        Log.d("LifecycleWatcher", "Skipped register, cause: is already registered.")
        return false
    }
}
