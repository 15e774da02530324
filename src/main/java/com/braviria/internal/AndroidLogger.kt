/*
 * Writes SDK log lines to Android's Log under a tag-prefixed name. Logging is on when the system
 * log-level check passes or when it is switched on explicitly.
 */
package com.braviria.internal

import android.util.Log
import com.braviria.internal.logger.Logger.Level
import com.braviria.internal.logger.Logger.Tag

internal class AndroidLogger : LoggerBackend() {
    /**
     * Evaluated once, on first use, so later changes to the log level are not seen.
     */
    private val loggable by lazy { isLoggable() }

    private var forceDebug = false

    /**
     * setEnabled(false) only clears the forced flag, so a loggable system tag keeps logging on.
     */
    override fun isEnabled(): Boolean = forceDebug || loggable

    override fun setEnabled(enabled: Boolean) {
        forceDebug = enabled
    }

    override fun log(tag: Tag, level: Level, message: String, timestamp: Long?) {
        val tagWrapper = "BraviriaSDK[$tag]"
        when (level) {
            Level.DEBUG -> Log.d(tagWrapper, message)
            Level.INFO -> Log.i(tagWrapper, message)
            Level.WARNING -> Log.w(tagWrapper, message)
            Level.ERROR -> Log.e(tagWrapper, message)
        }
    }

    override fun log(tag: Tag, message: String, exception: Throwable?) {
        // The exception's stack trace is folded into a single ERROR line.
        log(tag, Level.ERROR, "$message:stacktrace[${Log.getStackTraceString(exception)}]", null)
    }

    /**
     * Any exception thrown by the check counts as not loggable.
     */
    private fun isLoggable() = try {
        Log.isLoggable("braviria", Log.DEBUG)
    } catch (e: Exception) {
        false
    }
}
