/*
 * Converts a G2_2 config into a Ka. The config's zza().a() is set on the result through l. When
 * either zzb or zzc holds anything, the y7 items from zzc are collected with i into a single y7,
 * which is then set through m. When both are empty, no y7 is built and only the first value is
 * carried over.
 */
package com.google.android.libraries.play.games.internal;

import java.util.Iterator;

public final class e3_2 implements i3_2 {
    private final f3_2 a = f3_2.a;

    public static final Ka a(final G2_2 config) {
        final Ja builder = Ka.D();
        builder.l((Ia) config.zza().a());
        if (!config.zzb().isEmpty() || !config.zzc().isEmpty()) {
            final u8 fields = y7.E();
            final Iterator first = config.zzb().s();
            if (first.hasNext()) {
                android.support.v4.media.session.b_2.a(first.next());
                throw null;
            }
            final Iterator second = config.zzc().s();
            while (second.hasNext()) {
                fields.i((y7) second.next());
            }
            builder.m((y7) fields.zzv());
        }
        return (Ka) builder.zzv();
    }
}
