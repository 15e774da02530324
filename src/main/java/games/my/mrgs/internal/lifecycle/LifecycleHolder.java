package games.my.mrgs.internal.lifecycle;

/**
 * Holds the process's single lifecycle watcher.
 */
public final class LifecycleHolder {
    private static final LifecycleWatcherImpl watcher = new LifecycleWatcherImpl(LifecycleMonitor.getInstance());

    private LifecycleHolder() {
    }

    public static Object get() {
        return watcher;
    }
}
