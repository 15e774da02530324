/*
 * Built around ee's default zzh; the Kd argument is not used.
 */
package com.google.android.libraries.play.games.internal;

public final class de extends u8 implements h9 {
  de(Kd unused) {
    super(ee.zzh);
  }
}
