/*
 * v8 subclass constructed from fa.zzf; its da argument is ignored.
 */
package com.google.android.libraries.play.games.internal;

public final class ea extends v8 implements h9 {
    ea(da unused) {
        super(fa.zzf);
    }
}
