/*
 * Message type with a single J8 field and a stored initialization flag zze, kept as the registered
 * default zzf. w shifts codes by one: 1 returns the flag, 3 the z8.i table that references e7, 4 a
 * new c7, 5 a new b7, 6 zzf, and other codes record 0 or 1 from arg1.
 */
package com.google.android.libraries.play.games.internal;

public final class c7 extends z8 implements h9 {
  static final c7 zzf = new c7();
  /**
   * Starts at 2, outside the 0 or 1 that the default branch stores.
   */
  private byte zze = 2;
  private J8 zza = z8.p();
  
  static  {
    z8.h(c7.class, zzf);
  }
  
  private c7() {}
  
  @Override
  protected final Object w(int what, Object arg1, Object arg2) {
    switch (what - 1) {
      case 0:
        return Byte.valueOf(this.zze);
      case 2:
        return z8.i(zzf, "", new Object[] { "", e7.class });
      case 3:
        return new c7();
      case 4:
        return new b7(null);
      case 5:
        return zzf;
      default:
        this.zze = arg1 == null ? (byte) 0 : (byte) 1;
        return null;
    } 
  }
}
