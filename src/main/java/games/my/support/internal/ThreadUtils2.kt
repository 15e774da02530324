package games.my.support.internal

import android.os.Handler
import android.os.Looper

/**
 * Main-thread posting for the support core.
 */
object ThreadUtils2 {
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runOnMainThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
    }
}
