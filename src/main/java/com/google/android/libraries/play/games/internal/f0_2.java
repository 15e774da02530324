/*
 * u8 subclass built from g0_2.zzk; its X_2 argument is ignored.
 */
package com.google.android.libraries.play.games.internal;

public final class f0_2 extends u8 implements h9 {
    f0_2(X_2 unused) {
        super(g0_2.zzk);
    }
}
