/*
 * A TimerTask that passes itself to a lambda, so the lambda can read cancelled, and logs anything
 * thrown instead of propagating it.
 */
package games.my.support.internal

import java.util.TimerTask

internal class SimpleTimerTask(val task: (timerTask: SimpleTimerTask) -> Unit): TimerTask() {

    @Volatile var cancelled: Boolean = false

    override fun cancel(): Boolean {
        cancelled = true
        return super.cancel()
    }

    override fun run() {
        // If this catch were removed, an escaping throwable would end java.util.Timer's thread.
        try {
            task(this)
        } catch (t: Throwable) {
            Logger.logError(TAG, t) { "Run failed, cause: " }
        }
    }

    companion object {
        @NoCoverage
        private const val TAG = "SimpleTask"
    }
}
