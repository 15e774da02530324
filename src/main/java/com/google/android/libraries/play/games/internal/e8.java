/*
 * Chained setters that write into the A8 held in d, starting from A8.zzk. Each one calls c()
 * before the write and returns this so calls can be strung together.
 */
package com.google.android.libraries.play.games.internal;

public final class e8 extends u8 implements h9 {
    e8(J7 unused) {
        super(A8.zzk);
    }

    public final e8 l(String value) {
        c();
        A8.access$38100((A8) this.d, value);
        return this;
    }

    public final e8 m(long value) {
        c();
        ((A8) this.d).zzf = value;
        return this;
    }

    public final e8 n(sc payload) {
        c();
        A8.access$38400((A8) this.d, payload);
        return this;
    }

    public final e8 o(e0_2 value) {
        c();
        A8.access$38500((A8) this.d, value);
        return this;
    }

    public final e8 p(int value) {
        c();
        ((A8) this.d).zzi = value;
        return this;
    }

    public final e8 q(sc data) {
        c();
        A8.access$39200((A8) this.d, data);
        return this;
    }
}
