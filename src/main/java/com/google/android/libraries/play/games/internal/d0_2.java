/*
 * Message type with an int and an F8 list taken from z8.m, kept as the default zzg. w reports 1 on
 * code 1 and gives the z8.i result, a new d0_2, a new c0_2 or zzg for codes 3 to 6.
 */
package com.google.android.libraries.play.games.internal;

public final class d0_2 extends z8 implements h9 {
  static final d0_2 zzg = new d0_2();
  
  private int zza;
  
  private int zze;
  
  private F8 zzf = z8.m();
  
  static  {
    z8.h(d0_2.class, zzg);
  }
  
  private d0_2() {}
  
  @Override
  protected final Object w(int what, Object arg1, Object arg2) {
    switch (what - 1) {
    default:
      return null;
    case 0:
      return Byte.valueOf((byte)1);
    case 2:
      return z8.i(zzg, "", new Object[] { "", "", "" });
    case 3:
      return new d0_2();
    case 4:
      return new c0_2(null);
    case 5:
      return zzg;
    } 
  }
}
