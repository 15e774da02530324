/*
 * Runs two g5_2 actions in order. The finally makes d run even when c throws, and c's exception
 * then propagates.
 */
package com.google.android.libraries.play.games.internal;

final class d5_2 extends g5_2 {
    final g5_2 c;
    final g5_2 d;

    @Override
    public final void a() {
        try {
            this.c.a();
        } finally {
            this.d.a();
        }
    }

    d5_2(final g5_2 first, final g5_2 second) {
        this.c = first;
        this.d = second;
    }
}
