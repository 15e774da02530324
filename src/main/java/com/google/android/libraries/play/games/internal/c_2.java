/*
 * Message type with two e_2 fields and a float, kept as the shared default zzh and registered in
 * the static block. Its w always reports 1 for initialization and stores no flag. For codes 3 to 6
 * it returns the z8.i result, a new c_2, a new ve, or zzh.
 */
package com.google.android.libraries.play.games.internal;

public final class c_2 extends z8
        implements h9 {
    static final c_2 zzh = new c_2();
    private int zza;
    private e_2 zze;
    private e_2 zzf;
    private float zzg;

    static {
        z8.h(c_2.class, zzh);
    }

    private c_2() {
    }

    @Override
    protected final Object w(final int what, final Object arg1, final Object arg2) {
        switch (what - 1) {
            default: {
                return null;
            }
            case 0: {
                return (byte) 1;
            }
            case 2: {
                return z8.i(zzh, "", new Object[] { "", "", "", "" });
            }
            case 3: {
                return new c_2();
            }
            case 4: {
                return new ve(null);
            }
            case 5: {
                return zzh;
            }
        }
    }
}
