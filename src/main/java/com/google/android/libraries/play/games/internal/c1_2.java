/*
 * Message type kept as one shared default instance, zzm, which the static block registers with z8.
 * Its w answers numbered requests from z8 with a stored initialization flag, the z8.i result built
 * over zzm and a field table, a new c1_2, a new b1_2, or zzm itself.
 */
package com.google.android.libraries.play.games.internal;

public final class c1_2 extends z8 implements h9 {
  static final c1_2 zzm = new c1_2();
  private int zza;
  private i_2 zze;
  private U0_2 zzf;
  private U6 zzi;
  /**
   * Starts at 2, a value outside the 0 or 1 that the default branch writes, so case 0 can still
   * return a flag that was never recorded.
   */
  private byte zzl = 2;
  private String zzg = "";
  private String zzh = "";
  private J8 zzj = z8.p();
  private J8 zzk = z8.p();

  static {
    z8.h(c1_2.class, zzm);
  }

  private c1_2() {
  }

  @Override
  protected final Object w(int what, Object arg1, Object arg2) {
    // Request codes are shifted down by one. For example, what 1 yields the flag, 3 the z8.i
    // result, 4 a new c1_2, 5 a new b1_2 and 6 zzm, while 2 and any other code record the flag.
    switch (what - 1) {
      case 0:
        return zzl;
      case 2:
        return z8.i(zzm, "", new Object[] {"", "", "", "", "", "", "", L1.class, ""});
      case 3:
        return new c1_2();
      case 4:
        return new b1_2(null);
      case 5:
        return zzm;
      default:
        // Remembers whether the message was reported as initialized.
        zzl = arg1 == null ? (byte) 0 : (byte) 1;
        return null;
    }
  }
}
