/*
 * Built around f2's default zzL; the V0 argument is not used.
 */
package com.google.android.libraries.play.games.internal;

public final class e2 extends u8 implements h9 {
  e2(V0 unused) {
    super(f2.zzL);
  }
}
