/*
 * Message type whose shared default instance is built and registered with z8 when the class loads.
 * w dispatches on a code: 1 returns the byte zzh, 3 returns the z8.i schema, 4 a new instance, 5 a
 * d7 and 6 the default. Any other code sets zzh.
 */
package com.google.android.libraries.play.games.internal;

public final class e7 extends z8 implements h9 {
    static final e7 zzi;
    private F8 zzg;
    private int zza;
    private Y6 zze;
    private int zzf;
    private byte zzh;

    static {
        e7 defaultInstance = new e7();
        zzi = defaultInstance;
        z8.h(e7.class, defaultInstance);
    }

    private e7() {
        // Starts at 2; w replaces it with 0 or 1 depending on whether arg1 is null.
        this.zzh = (byte) 2;
        this.zzg = z8.m();
    }

    @Override
    protected final Object w(int method, Object arg1, Object arg2) {
        int i = method - 1;
        if (i != 0) {
            if (i == 2) {
                Object[] objArr = {"", "", "", ""};
                return z8.i(zzi,
                    "", objArr);
            } else if (i == 3) {
                return new e7();
            } else {
                if (i != 4) {
                    if (i == 5) {
                        return zzi;
                    }
                    this.zzh = arg1 == null ? (byte) 0 : (byte) 1;
                    return null;
                }
                return new d7(null);
            }
        }
        return Byte.valueOf(this.zzh);
    }
}
