/*
 * Large message type with many nested message fields, two strings and three J8 list fields; its
 * default instance is registered with z8 at class load. w answers by code: 1 returns zzK, 3 the
 * z8.i schema whose object array also names o2_2, yd and o_2, 4 a new f2, 5 an e2, and 6 the
 * default. Any other code stores 0 or 1 in zzK by whether arg1 is null.
 */
package com.google.android.libraries.play.games.internal;

public final class f2 extends z8 implements h9 {
    static final f2 zzL;
    private a2_2 zzA;
    private c1_2 zzB;
    private Y1_2 zzC;
    private p1_2 zzD;
    private a1_2 zzF;
    private V1_2 zzG;
    private r1_2 zzH;
    private l_2 zzI;
    private X0_2 zzJ;
    private int zza;
    private long zze;
    private A_2 zzh;
    private h2 zzi;
    private N_2 zzj;
    private j1_2 zzk;
    private G1 zzl;
    private Pd zzm;
    private t1_2 zzn;
    private x1_2 zzo;
    private z1_2 zzp;
    private D0_2 zzq;
    private ne zzr;
    private ue zzs;
    private A0_2 zzt;
    private l0_2 zzv;
    private u0_2 zzx;
    private d2 zzy;
    private Gd zzz;
    private String zzf;
    private String zzg;
    private J8 zzu;
    private J8 zzw;
    private J8 zzE;
    private byte zzK;

    static {
        f2 defaultInstance = new f2();
        zzL = defaultInstance;
        z8.h(f2.class, defaultInstance);
    }

    private f2() {
        // zzK starts at 2 and holds 0 or 1 only after w stores it.
        this.zzK = (byte) 2;
        // Strings start empty rather than null, and each of the three J8 fields starts from
        // z8.p().
        this.zzf = "";
        this.zzg = "";
        this.zzu = z8.p();
        this.zzw = z8.p();
        this.zzE = z8.p();
    }

    @Override
    protected final Object w(int method, Object arg1, Object arg2) {
        int i = method - 1;
        if (i != 0) {
            if (i == 2) {
                Object[] objArr = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", o2_2.class, "", "", "", "", yd.class, "", "", "", "", "", "", "", "", "", o_2.class};
                return z8.i(zzL,
                    "", objArr);
            } else if (i == 3) {
                return new f2();
            } else {
                if (i != 4) {
                    if (i == 5) {
                        return zzL;
                    }
                    this.zzK = arg1 == null ? (byte) 0 : (byte) 1;
                    return null;
                }
                return new e2(null);
            }
        }
        return Byte.valueOf(this.zzK);
    }
}
