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

    @JvmStatic
    fun logError(tag: String, t: Throwable?, message: () -> String) {
        if (ENABLED) Log.e("MGSupport$tag", message(), t)
    }
}
