/*
 * Built around h1_2's default zzg; the V0 argument is not used.
 */
package com.google.android.libraries.play.games.internal;

public final class e1_2 extends u8 implements h9 {
  e1_2(V0 unused) {
    super(h1_2.zzg);
  }
}
