/*
 * A g5_2 whose a does nothing, for places that need an action but should run none.
 */
package com.google.android.libraries.play.games.internal;

final class c5_2 extends g5_2 {
    @Override
    public final void a() {
    }
}
