package com.google.android.libraries.play.games.internal;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** A limiter designed to limit the concurrent execution of an action. */
final class f5_2 {

    private static final X4_2 c = new e5_2();

    /** True if there is an action being performed. */
    private final AtomicBoolean a = new AtomicBoolean();

    /** Number of calls not yet covered by a performed action. */
    private final AtomicInteger b = new AtomicInteger();

    f5_2(byte[] unused) {
    }

    /**
     * Returns {@code -1} if the action is {@code g5_2.a} or another action is running; otherwise
     * executes the action and returns the number of calls pending before this one.
     */
    static int a(
            g5_2 action, W4_2 key, s5 spanContext) {
        f5_2 limiter =
                (f5_2) c.b(key, spanContext);
        int numCalls = limiter.b.incrementAndGet();
        if (action == g5_2.a || !limiter.a.compareAndSet(false, true)) {
            return -1;
        }
        try {
            action.a();
        } finally {
            limiter.a.set(false);
        }
        limiter.b.addAndGet(-numCalls);
        return numCalls - 1;
    }
}
