/*
 * Holds one shared instance in a; the private constructor blocks others.
 */
package com.google.android.libraries.play.games.internal;

final class f3_2 {
    static final f3_2 a = new f3_2();

    private f3_2() {
    }
}
