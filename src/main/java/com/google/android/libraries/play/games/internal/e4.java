package com.google.android.libraries.play.games.internal;

import android.content.Context;

/** Named value that subclasses compute on each request. */
public abstract class e4 {
    static volatile d4 b;

    /** Sets up the shared d4 from the context's content resolver and the given keys. */
    public static void b(Context context, String[] keys) {
        b = new d4(context.getContentResolver(), keys);
    }

    private final String a;

    e4(String name, byte[] unused) {
        this.a = name;
    }

    /** Returns the computed value. */
    public final Object c() {
        return a();
    }

    protected abstract Object a();

    @Override
    public final String toString() {
        String value = String.valueOf(a());
        return new StringBuilder(a.length() + 1 + value.length()).append(a).append(":").append(value).toString();
    }
}
