/*
 * Lookup by message class: zzb tests support, zzc returns its d9.
 */
package com.google.android.libraries.play.games.internal;

interface e9 {
    boolean zzb(Class messageType);

    d9 zzc(Class messageType);
}
