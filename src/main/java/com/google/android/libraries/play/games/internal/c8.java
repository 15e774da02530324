/*
 * a calls c on the message, then wraps the given bytes in a new zzmx.
 */
package com.google.android.libraries.play.games.internal;

abstract class c8 {
    public static final zzmz a(i8 message, byte[] bytes) {
        message.c();
        return new zzmx(bytes);
    }
}
