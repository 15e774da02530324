package com.google.android.libraries.play.games.internal;

import java.util.logging.Level;

/**
 * Platform-specific logging support; {@link #d()} returns the instance provided by {@link h6_2}.
 */

public abstract class f6_2 {

    public static f6_2 d() {
        return h6_2.e();
    }

    public boolean a(String name, Level level, boolean flag) {
        return false;
    }

    public q6_2 b() {
        return q6_2.a();
    }

    public s5 c() {
        return s5.e();
    }
}
