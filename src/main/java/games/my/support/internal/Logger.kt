package games.my.support.internal

import android.util.Log

/**
 * The support core's log; messages are built only when logging is on.
 */
object Logger {
    @JvmField
    var ENABLED = true

    @JvmStatic
    fun log(tag: String, message: () -> String) {
        if (ENABLED) Log.d("MGSupport$tag", message())
    }

    fun d(tag: String, message: () -> String) = log(tag, message)

    fun w(tag: String, message: () -> String) {
        if (ENABLED) Log.w("MGSupport$tag", message())
    }

    fun e(tag: String, t: Throwable?, message: () -> String) = logError(tag, t, message)

    @JvmStatic
    fun logError(tag: String, t: Throwable?, message: () -> String) {
        if (ENABLED) Log.e("MGSupport$tag", message(), t)
    }
}
