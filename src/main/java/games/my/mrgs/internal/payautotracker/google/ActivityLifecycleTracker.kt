/*
 * Turns app foreground returns into events on eventFlow. A resume emits only when no resume has
 * been handled since the last long pause. The main-thread handler, pendingCheck, resumeHandled and
 * paused are shared by the callbacks and the delayed reset. Each pause schedules
 * resetResumeHandled after delayMillis, and a resume that comes sooner cancels it. Only
 * onActivityResumed, onActivityPaused and that delayed reset touch this state.
 */
package games.my.mrgs.internal.payautotracker.google

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import games.my.mrgs.MRGSLog
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * With DROP_OLDEST, tryEmit never suspends or fails. Once 127 events are waiting for a slow
     * collector, the oldest are lost, and with no collector an event is simply discarded.
     */
    private val events = MutableSharedFlow<Unit>(
        extraBufferCapacity = 127,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val eventFlow: SharedFlow<Unit> = events.asSharedFlow()

    private val delayMillis: Long = 500

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the last posted reset so a later pause or resume can cancel it, leaving at most one
     * pending.
     */
    private var pendingCheck: Runnable? = null

    /**
     * Starts false, so the very first resume emits an event.
     */
    private var resumeHandled = false
    private var paused = false

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Cancelling the reset here means switching between activities, where one pauses and the
        // next resumes within delayMillis, does not count as returning to the app.
        pendingCheck?.let {
            handler.removeCallbacks(it)
        }
        pendingCheck = null

        // Emit only when coming back after the pause delay has elapsed
        if (!resumeHandled) {
            try {
                events.tryEmit(Unit)
            } catch (t: Throwable) {
                MRGSLog.error("MRGSPurchaseTracker onActivityResumed failed: ", t)
            }

        }

        // Marking the resume as handled stops every further resume from emitting until a reset
        // runs after a long enough pause.
        paused = false
        resumeHandled = true
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * Example: a pause at 0 ms and a resume at 300 ms removes the reset, so there is no event. A
     * resume at 800 ms comes after the reset ran at 500 ms and emits.
     */
    override fun onActivityPaused(activity: Activity) {
        paused = true

        // If no activity resumes within delayMillis, the next resume emits an event again
        try {
            pendingCheck?.let {
                handler.removeCallbacks(it)
            }

            val check = Runnable { resetResumeHandled() }
            pendingCheck = check
            handler.postDelayed(check, delayMillis)
        } catch (t: Throwable) {
            MRGSLog.error("MRGSPurchaseTracker onActivityPaused failed: ", t)
        }
    }

    private fun resetResumeHandled() {
        // Requiring paused guards against a reset that still runs after a resume has cleared
        // paused.
        if (resumeHandled && paused) {
            resumeHandled = false
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
}
