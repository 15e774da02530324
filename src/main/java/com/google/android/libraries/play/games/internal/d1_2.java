/*
 * Built around j1_2's default zzr; the V0 argument is not used.
 */
package com.google.android.libraries.play.games.internal;

public final class d1_2 extends u8 implements h9 {
  d1_2(V0 unused) {
    super(j1_2.zzr);
  }
}
