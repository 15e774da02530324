/*
 * Cloneable h9 whose zzu and zzv each return a g9.
 */
package com.google.android.libraries.play.games.internal;

public interface f9 extends Cloneable, h9 {

    g9 zzu();

    g9 zzv();
}
