/*
 * Its constructor takes a byte array and keeps nothing from it.
 */
package com.google.android.libraries.play.games.internal;

final class d8 {
    d8(final byte[] array) {
    }
}
