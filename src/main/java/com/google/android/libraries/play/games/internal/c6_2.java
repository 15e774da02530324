/*
 * Factory that makes an e6_2 logger for each logger name, and every logger gets this factory's
 * level, skipped-key set and default context. The public constructor starts at Level.ALL with
 * e6_2.f and e6_2.g. The a method returns a new factory at Level.OFF that keeps the same set and
 * context.
 */
package com.google.android.libraries.play.games.internal;

import java.util.Set;
import java.util.logging.Level;

public final class c6_2 implements U5_2 {
    private final String a;
    private final Level b;
    private final Set c;
    private final z5_2 d;

    /**
     * The name and boolean arguments are not stored, and field a is always the empty string.
     */
    private c6_2(final String name, final boolean mayLogStackTraceInDebugBuilds, final boolean mayLogThreadIdTag, final Level level, final boolean multiline, final Set skippedKeys, final z5_2 defaultContext) {
        this.a = "";
        this.b = level;
        this.c = skippedKeys;
        this.d = defaultContext;
    }

    /**
     * The argument is ignored, and the result always uses Level.OFF.
     */
    public final c6_2 a(final boolean b) {
        return new c6_2(this.a, true, false, Level.OFF, false, this.c, this.d);
    }

    @Override
    public final p5_2 zza(final String loggerName) {
        return new e6_2(this.a, loggerName, true, false, this.b, this.c, this.d, null);
    }

    public c6_2() {
        this("", true, false, Level.ALL, false, e6_2.f, e6_2.g);
    }
}
