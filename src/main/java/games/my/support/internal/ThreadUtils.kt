package games.my.support.internal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Main-thread posting and the background pool of the support core.
 */
object ThreadUtils {
    private val main = Handler(Looper.getMainLooper())
    private val background = Executors.newCachedThreadPool { r -> Thread(r, "MGSupport").apply { isDaemon = true } }

    /** Runs the task on the main thread when asked to, else on the background pool. */
    @JvmStatic
    fun async(onMainThread: Boolean, task: Runnable) {
        if (onMainThread) main.post(task) else background.execute(task)
    }

    @JvmStatic
    fun runOnMainThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
    }
}
