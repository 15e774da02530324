/*
 * Sends log records to android.util.Log under a tag built once from the class name. Both c and the
 * static h path build the text the same way. A record at or above the threshold level gets its
 * bare message when it has no redaction data and all its metadata keys are in the allowed set. A
 * record below the threshold that carries redaction data gets a redacted form. Every other record
 * gets the full text with a context suffix. The Log method is then picked from the record's level.
 */
package com.google.android.libraries.play.games.internal;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * Android implementation of S5_2 that writes to android.util.Log.
 */
public final class e6_2 extends S5_2 {

    public static final int i = 0;

    static final Set f =
        Collections.unmodifiableSet(new HashSet(Arrays.asList(new b5_2[]{Q4_2.a, i5_2.l})));

    /**
     * Built from f when the class loads, so f must be declared and initialised before it.
     */
    static final z5_2 g = C5_2.a(f).c();

    private static final c6_2 h = new c6_2();
    private final String b;
    private final Level c;
    private final Set d;
    private final z5_2 e;

    e6_2(
        String name,
        String cls,
        boolean firstFlag,
        boolean secondFlag,
        Level level,
        Set keys,
        z5_2 context,
        byte[] unused) {
        super(cls);
        // The tag is computed once from the class name; the name and both boolean flags are not
        // stored.
        b = X5_2.a("", cls, true);
        this.c = level;
        this.d = keys;
        this.e = context;
    }

    static void access$38000(
        n5_2 logger,
        String msg,
        boolean isLoggable,
        Level level,
        Set keys,
        z5_2 context) {
        h(logger, msg, false, level, keys, context);
    }

    @Override
    public final boolean b(Level level) {
        // X5_2.b turns the Level into a Log priority; logging is on if either this tag or the tag
        // "all" is enabled at that priority.
        int len = X5_2.b(level);
        return Log.isLoggable(b, len) || Log.isLoggable("all", len);
    }

    @Override
    public final void c(n5_2 message) {
        // Uses the tag, threshold level, key set and context fixed at construction.
        h(message, b, false, this.c, this.d, this.e);
    }

    /*
     * Redacts or writes the log message.
     */
    static void h(
        n5_2 logger,
        String msg,
        boolean isLoggable,
        Level level,
        Set keys,
        z5_2 context) {

        K5_2 eventMetadata = K5_2.d(N5_2.j(), logger.zzl());
        // True when the record's level is strictly below the threshold, e.g. a FINE record (500)
        // against an INFO threshold (800).
        boolean isLoggable2 = logger.zze().intValue() < level.intValue();

        String message;
        format: {
            if (!isLoggable2) {
                int unusedState = Q5_2.c;
                // The bare message needs no redaction data and every metadata key in the allowed
                // set; the count check fails fast when there are more metadata entries than
                // allowed keys.
                if (logger.zzh() == null
                    && eventMetadata.b() <= keys.size()
                    && keys.containsAll(eventMetadata.c())) {
                    message = q5.a(logger.zzj());
                    break format;
                }
            }
            StringBuilder tmp = new StringBuilder();
            // Below-threshold records with redaction data show only the marker and zzh().b(),
            // never the formatted arguments.
            if (isLoggable2 && logger.zzh() != null) {
                tmp.append("(REDACTED) ");
                tmp.append(logger.zzh().b());
            } else {
                j5_2.j(logger, tmp);
                int unusedState = Q5_2.c;
                // Context entries are appended between "[CONTEXT " and " ]"; a() closes the
                // wrapper after eventMetadata has written into it.
                m5_2 contextMessage = new m5_2("[CONTEXT ", " ]", tmp);
                eventMetadata.a(context, contextMessage);
                contextMessage.a();
            }
            message = tmp.toString();
        }

        // The throwable, if any, comes from the metadata under key Q4_2.a and is passed to
        // whichever Log call runs.
        Throwable throwable = (Throwable) logger.zzl().d(Q4_2.a);
        // Cases 2 to 5 are the Log VERBOSE, DEBUG, INFO and WARN priorities; any other priority
        // goes to Log.e.
        switch (X5_2.b(logger.zze())) {
            case 2:
                Log.v(msg, message, throwable);
                return;

            case 3:
                Log.d(msg, message, throwable);
                return;

            case 4:
                Log.i(msg, message, throwable);
                return;

            case 5:
                Log.w(msg, message, throwable);
                return;

            default:
                Log.e(msg, message, throwable);
        }
    }

}
