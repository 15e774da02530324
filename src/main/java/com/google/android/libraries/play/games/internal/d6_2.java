/*
 * Logger that accepts every level and passes each record to e6_2 under a tag that X5_2.a builds
 * from the empty prefix b and a chosen name. The name comes from the record's i5_2.l metadata
 * value, then from this logger's a(), then from the logging class name. Level, skipped keys and
 * context are fixed to Level.ALL, e6_2.f and e6_2.g.
 */
package com.google.android.libraries.play.games.internal;

import java.util.Set;
import java.util.logging.Level;

final class d6_2 extends S5_2 {
    private final String b;
    private final Level c;
    private final Set d;
    private final z5_2 e;

    d6_2(final String tag, final String loggerName, final boolean mayLogStackTraceInDebugBuilds, final boolean mayLogThreadIdTag, final boolean thirdFlag, final boolean fourthFlag) {
        super(loggerName);
        final Level all = Level.ALL;
        final int flags = e6_2.i;
        this.b = "";
        this.c = all;
        this.d = e6_2.f;
        this.e = e6_2.g;
    }

    @Override
    public final boolean b(final Level level) {
        return true;
    }

    @Override
    public final void c(final n5_2 logData) {
        String name = (String) logData.zzl().d(i5_2.l);
        if (name == null) {
            name = this.a();
        }
        if (name == null) {
            // Fall back to the logging class name without any nested-class suffix.
            final String className = logData.zzg().a();
            // 46 is the code of '.', so the search for '$' starts at the simple name. For example,
            // a.b.Outer$Inner becomes a.b.Outer, and a name without '$' is kept whole.
            final int lastIndex = className.lastIndexOf(46);
            final int index = className.indexOf('$', lastIndex);
            name = className;
            if (index >= 0) {
                name = className.substring(0, index);
            }
        }
        e6_2.access$38000(logData, X5_2.a(this.b, name, true), false, this.c, this.d, this.e);
    }
}
