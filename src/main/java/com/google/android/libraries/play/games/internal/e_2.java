/*
 * Message type holding four boolean flags and an int, with a default instance registered with z8
 * at class load. w maps code 1 to a constant 1, 3 to the z8.i schema built from five entries, 4 to
 * a new instance, 5 to a d_2 builder and 6 to the default. Every other code returns null and
 * changes nothing.
 */
package com.google.android.libraries.play.games.internal;

public final class e_2 extends z8 implements h9 {
    static final e_2 zzi;
    private int zza;
    private boolean zze;
    private boolean zzf;
    private boolean zzg;
    private boolean zzh;

    static {
        e_2 defaultInstance = new e_2();
        zzi = defaultInstance;
        z8.h(e_2.class, defaultInstance);
    }

    private e_2() {
    }

    @Override
    protected final Object w(int method, Object arg1, Object arg2) {
        int i = method - 1;
        if (i != 0) {
            if (i == 2) {
                Object[] objArr = {"", "", "", "", ""};
                return z8.i(zzi,
                    "", objArr);
            } else if (i == 3) {
                return new e_2();
            } else {
                if (i != 4) {
                    if (i == 5) {
                        return zzi;
                    }
                    return null;
                }
                return new d_2(null);
            }
        }
        return (byte) 1;
    }
}
