/*
 * Message type with a string zza and a long zze, shared as the default zzf that G returns. F
 * obtains a C_2 from that default through C. access$38100 is the only writer shown, and its
 * getClass call throws a NullPointerException for a null value. w reports 1 for initialization.
 */
package com.google.android.libraries.play.games.internal;

public final class e0_2 extends z8 implements h9 {
  static final e0_2 zzf = new e0_2();
  
  long zze;
  
  String zza = "";
  
  static  {
    z8.h(e0_2.class, zzf);
  }
  
  private e0_2() {}
  
  public static C_2 F() {
    return (C_2)zzf.C();
  }
  
  public static e0_2 G() {
    return zzf;
  }
  
  static void access$38100(e0_2 message, String value) {
    value.getClass();
    message.zza = value;
  }
  
  public final String D() {
    return this.zza;
  }
  
  public final long E() {
    return this.zze;
  }
  
  @Override
  protected final Object w(int what, Object arg1, Object arg2) {
    switch (what - 1) {
    default:
      return null;
    case 0:
      return Byte.valueOf((byte)1);
    case 2:
      return z8.i(zzf, "", new Object[] { "", "" });
    case 3:
      return new e0_2();
    case 4:
      return new C_2(null);
    case 5:
      return zzf;
    } 
  }
}
