/*
 * Built around e7's shared default zzi; the O6 argument is not used.
 */
package com.google.android.libraries.play.games.internal;

public final class d7 extends u8 implements h9 {
  d7(O6 unused) {
    super(e7.zzi);
  }
}
