/*
 * Message type with two ints and a Td field, shared as the default zzh. w always reports 1 for
 * initialization and otherwise returns the z8.i result, a new ce, a new be, or zzh.
 */
package com.google.android.libraries.play.games.internal;

public final class ce extends z8 implements h9 {
  static final ce zzh = new ce();
  
  private int zza;
  
  private int zze;
  
  private int zzf;
  
  private Td zzg;
  
  static  {
    z8.h(ce.class, zzh);
  }
  
  private ce() {}
  
  @Override
  protected final Object w(int what, Object arg1, Object arg2) {
    switch (what - 1) {
    default:
      return null;
    case 0:
      return Byte.valueOf((byte)1);
    case 2:
      return z8.i(zzh, "", new Object[] { "", "", "", "" });
    case 3:
      return new ce();
    case 4:
      return new be(null);
    case 5:
      return zzh;
    } 
  }
}
