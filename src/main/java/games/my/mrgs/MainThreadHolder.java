package games.my.mrgs;

/**
 * Remembers the thread that started the SDK as the game's main thread.
 */
public final class MainThreadHolder {
    private static volatile Thread thread;

    private MainThreadHolder() {
    }

    public static void set(Thread mainThread) {
        thread = mainThread;
    }

    public static Thread get() {
        return thread;
    }
}
