package games.my.mrgs.internal.utils;

import storage.ExecutorUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background and main-thread execution for the SDK's internals.
 */
public final class ThreadUtils {
    private static final Executor serial = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MRGSSerialExecutor");
        t.setDaemon(true);
        return t;
    });

    private ThreadUtils() {
    }

    public static void invokeInBackground(Runnable task) {
        ExecutorUtils.execute(task);
    }

    public static boolean isMainThread() {
        return android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
    }

    public static void runOnUiThread(Runnable task) {
        ExecutorUtils.runOnMainThread(task);
    }

    /**
     * Sleeps for the given time; an interrupt ends the sleep early and stays flagged.
     */
    public static void sleepSafe(long millis) {
        ExecutorUtils.sleep(millis);
    }

    /**
     * One thread that runs its tasks in order.
     */
    public static Executor getSerialExecutor() {
        return serial;
    }
}
