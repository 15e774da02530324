/*
 * Message type registered with z8 at class load, whose zza links it to fa through z8.j. w
 * dispatches on codes: 1 returns the byte zzk, and 3 returns the z8.i schema listing Y6, a7.a and
 * c7. Code 4 gives a new f7, 5 a Z6 and 6 the default. Other codes set zzk by whether arg1 is
 * null.
 */
package com.google.android.libraries.play.games.internal;

public final class f7 extends z8 implements h9 {
    static final f7 zzl;
    public static final y8 zza;
    private int zze;
    private Object zzg;
    private Y6 zzh;
    private int zzf;
    private byte zzk;
    private J8 zzi;
    private int zzj;

    static {
        f7 defaultInstance = new f7();
        zzl = defaultInstance;
        z8.h(f7.class, defaultInstance);
        // Passes fa's default from E() and the default instance just built, used twice, along with
        // the number and zzrb.MESSAGE as given.
        zza = z8.j(fa.E(), defaultInstance, defaultInstance, null, 509437414, zzrb.MESSAGE, f7.class);
    }

    private f7() {
        this.zzf = 0;
        this.zzk = (byte) 2;
        this.zzi = z8.p();
        // zzj starts at 1 and zzf at 0, while zzk starts at 2 until w records 0 or 1.
        this.zzj = 1;
    }

    @Override
    protected final Object w(int method, Object arg1, Object arg2) {
        int i = method - 1;
        if (i != 0) {
            if (i == 2) {
                Object[] objArr = {"", "", "", "", "", Y6.class, "", a7.a, c7.class};
                return z8.i(zzl,
                    "", objArr);
            } else if (i == 3) {
                return new f7();
            } else {
                if (i != 4) {
                    if (i == 5) {
                        return zzl;
                    }
                    this.zzk = arg1 == null ? (byte) 0 : (byte) 1;
                    return null;
                }
                return new Z6(null);
            }
        }
        return Byte.valueOf(this.zzk);
    }
}
