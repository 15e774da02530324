/*
 * Starts from fb.zzg; l calls c(), hands the D7 to the fb in d and returns this.
 */
package com.google.android.libraries.play.games.internal;

public final class eb extends u8 implements h9 {
    eb(Aa response) {
        super(fb.zzg);
    }

    public final eb l(D7 value) {
        c();
        fb.access$38100((fb) this.d, value);
        return this;
    }
}
