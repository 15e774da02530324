/*
 * Message type with int fields zza and zze whose z8.i table includes cd.a, kept as the default
 * zzf. w reports 1 for initialization and otherwise gives a new dd, a new bd, or zzf.
 */
package com.google.android.libraries.play.games.internal;

public final class dd extends z8 implements h9 {
  static final dd zzf = new dd();
  
  private int zza;
  
  private int zze;
  
  static  {
    z8.h(dd.class, zzf);
  }
  
  private dd() {}
  
  @Override
  protected final Object w(int what, Object arg1, Object arg2) {
    switch (what - 1) {
    default:
      return null;
    case 0:
      return Byte.valueOf((byte)1);
    case 2:
      return z8.i(zzf, "", new Object[] { "", "", cd.a });
    case 3:
      return new dd();
    case 4:
      return new bd(null);
    case 5:
      return zzf;
    } 
  }
}
