/*
 * Message type with a Td, an int and a long field; its default instance is created and registered
 * with z8 at class load. w returns a constant 1 for code 1, the z8.i schema for 3, a new ee for 4,
 * a de for 5 and the default for 6. Other codes return null with no state change.
 */
package com.google.android.libraries.play.games.internal;

public final class ee extends z8 implements h9 {
    static final ee zzh;
    private int zza;
    private Td zze;
    private int zzf;
    private long zzg;

    static {
        ee defaultInstance = new ee();
        zzh = defaultInstance;
        z8.h(ee.class, defaultInstance);
    }

    private ee() {
    }

    @Override
    protected final Object w(int method, Object arg1, Object arg2) {
        int i = method - 1;
        if (i != 0) {
            if (i == 2) {
                Object[] objArr = {"", "", "", ""};
                return z8.i(zzh,
                    "", objArr);
            } else if (i == 3) {
                return new ee();
            } else {
                if (i != 4) {
                    if (i == 5) {
                        return zzh;
                    }
                    return null;
                }
                return new de(null);
            }
        }
        return (byte) 1;
    }
}
