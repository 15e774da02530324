package games.my.mrgs;

/**
 * Logs uncaught crashes of the SDK's own threads before the default handler sees them.
 */
public final class CrashReporter {
    private CrashReporter() {
    }

    public static void register(Thread thread) {
        final Thread.UncaughtExceptionHandler next = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((t, e) -> {
            MRGSLog.error("MRGService thread " + t.getName() + " crashed", e);
            if (next != null) {
                next.uncaughtException(t, e);
            }
        });
    }
}
