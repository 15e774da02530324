/*
 * Message type with int fields zza and zze, held as the default zzf. On code 3 its z8.i table
 * includes c2_2.a, which accepts only 0 to 3. Otherwise w reports 1 for initialization, or gives a
 * new d2, a new b2_2, or zzf.
 */
package com.google.android.libraries.play.games.internal;

public final class d2
        extends z8
        implements h9 {
    static final d2 zzf = new d2();
    private int zza;
    private int zze;

    static {
        z8.h(d2.class, zzf);
    }

    private d2() {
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
                return z8.i(zzf, "", new Object[]{"", "", c2_2.a});
            }
            case 3: {
                return new d2();
            }
            case 4: {
                return new b2_2(null);
            }
            case 5: {
                return zzf;
            }
        }
    }
}
