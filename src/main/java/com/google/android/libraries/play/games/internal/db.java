/*
 * Message type holding an int zze that starts at 0, an Object zzf, a D7 and a stored
 * initialization flag zzh that starts at 2. w returns that flag on code 1 and records 0 or 1 from
 * arg1 on code 2 and on any unknown code. It gives the z8.i table that references ub, Cb, Mb and
 * bb, a new db, a new cb, or zzi.
 */
package com.google.android.libraries.play.games.internal;

public final class db extends z8 implements h9 {
  static final db zzi = new db();
  
  private int zza;
  
  private Object zzf;
  
  private D7 zzg;
  
  private int zze = 0;
  private byte zzh = 2;
  
  static  {
    z8.h(db.class, zzi);
  }
  
  private db() {}
  
  @Override
  protected final Object w(int what, Object arg1, Object arg2) {
    switch (what - 1) {
    default:
      this.zzh = arg1 == null ? (byte) 0 : (byte) 1;
      return null;
    case 0:
      return Byte.valueOf(this.zzh);
    case 2:
      return z8.i(zzi, "", new Object[] { "", "", "", ub.class, Cb.class, Mb.class, bb.class, "" });
    case 3:
      return new db();
    case 4:
      return new cb(null);
    case 5:
      return zzi;
    } 
  }
}
