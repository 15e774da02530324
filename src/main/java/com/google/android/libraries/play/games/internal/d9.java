/*
 * Declares a boolean query, a g9 query and an int query for implementers.
 */
package com.google.android.libraries.play.games.internal;

interface d9 {
    boolean zza();

    g9 zzb();

    int zzc();
}
