/*
 * b hands a message to e on zza()'s result and returns this, so calls can be chained.
 */
package com.google.android.libraries.play.games.internal;

interface c3_2 {
    v4 zza();

    default c3_2 b(g9 message) {
        this.zza().e(message);
        return this;
    }
}
