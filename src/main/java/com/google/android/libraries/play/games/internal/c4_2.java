/*
 * Holds a key c and a default d; a looks the key up through the static e4.b and passes d along as
 * the fallback.
 */
package com.google.android.libraries.play.games.internal;

final class c4_2 extends e4 {
    final String c;
    final String d;

    c4_2(final String name, final String key, final String defaultValue) {
        super(name, null);
        this.c = key;
        this.d = defaultValue;
    }

    @Override
    protected final Object a() {
        return e4.b.f(this.c, this.d);
    }
}
