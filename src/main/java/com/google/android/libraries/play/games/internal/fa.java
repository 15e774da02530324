/*
 * Message type extending w8 with only the stored byte zze; its default instance is created and
 * registered at class load and returned by E(). w uses the same codes as the other message types
 * in this package. Code 3 passes a null object array to z8.i, and code 5 returns an ea.
 */
package com.google.android.libraries.play.games.internal;

public final class fa extends w8 implements h9 {
    static final fa zzf;
    private byte zze;

    static {
        fa defaultInstance = new fa();
        zzf = defaultInstance;
        z8.h(fa.class, defaultInstance);
    }

    private fa() {
        // Starts at 2 until w stores 0 or 1 depending on whether arg1 is null.
        this.zze = (byte) 2;
    }

    public static fa E() {
        return zzf;
    }

    @Override
    protected final Object w(int method, Object arg1, Object arg2) {
        int i = method - 1;
        if (i != 0) {
            if (i == 2) {
                return z8.i(zzf,
                    "", null);
            } else if (i == 3) {
                return new fa();
            } else {
                if (i != 4) {
                    if (i == 5) {
                        return zzf;
                    }
                    this.zze = arg1 == null ? (byte) 0 : (byte) 1;
                    return null;
                }
                return new ea(null);
            }
        }
        return Byte.valueOf(this.zze);
    }
}
