package storage;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import users.FindResult;

/**
 * The SDK's background pool and main-thread posting.
 */
public final class ExecutorUtils {
    private static final ExecutorService background = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "MRGSExecutor");
        t.setDaemon(true);
        return t;
    });
    private static volatile Handler mainHandler;

    private ExecutorUtils() {
    }

    public static void execute(Runnable task) {
        background.execute(task);
    }

    /**
     * Runs the call in the background and hands its result to the consumer (empty on null or on
     * failure).
     */
    public static <T> void executeAsync(Callable<T> call, Consumer<FindResult<T>> consumer) {
        execute(() -> {
            FindResult<T> result;
            try {
                result = FindResult.ofNullable(call.call());
            } catch (Exception e) {
                MRGSLog.error("ExecutorUtils task failed", e);
                result = FindResult.empty();
            }
            consumer.accept(result);
        });
    }

    public static void runInBackground(Runnable task) {
        execute(task);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void runOnMainThread(Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            main().post(task);
        }
    }

    /**
     * Posts to the main thread, to run after the current task.
     */
    public static void post(Runnable task) {
        main().post(task);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Handler main() {
        Handler h = mainHandler;
        if (h == null) {
            mainHandler = h = new Handler(Looper.getMainLooper());
        }
        return h;
    }
}
