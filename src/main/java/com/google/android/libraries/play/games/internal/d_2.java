/*
 * Built around e_2's default zzi; the se argument is not used.
 */
package com.google.android.libraries.play.games.internal;

public final class d_2 extends u8 implements h9 {
  d_2(se unused) {
    super(e_2.zzi);
  }
}
