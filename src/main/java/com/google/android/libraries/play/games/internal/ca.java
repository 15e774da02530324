/*
 * Message type with int fields, a long and two J8 lists, held as the shared default zzk. w always
 * reports 1 on code 1, and on code 3 it passes z8.i a table that references W9.a, ba and Z9. Codes
 * 4, 5 and 6 give a new ca, a new X9 and zzk.
 */
package com.google.android.libraries.play.games.internal;

public final class ca extends z8 implements h9 {
  static final ca zzk = new ca();
  
  private int zza;
  
  private int zze;
  
  private int zzf;
  
  private long zzg;
  
  private int zzh;
  
  private J8 zzi = z8.p();
  
  private J8 zzj = z8.p();
  
  static  {
    z8.h(ca.class, zzk);
  }
  
  private ca() {}
  
  @Override
  protected final Object w(int what, Object arg1, Object arg2) {
    switch (what - 1) {
    default:
      return null;
    case 0:
      return Byte.valueOf((byte)1);
    case 2:
      return z8.i(zzk, "", new Object[] { "", "", "", "", "", W9.a, "", ba.class, "", Z9.class });
    case 3:
      return new ca();
    case 4:
      return new X9(null);
    case 5:
      return zzk;
    } 
  }
}
