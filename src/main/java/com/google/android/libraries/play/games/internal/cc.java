/*
 * Message type with a long and many int fields whose presence is tracked as bits in zza, plus an
 * F8 of ints and a J8 of Yb entries. The static access methods are the write path. Each scalar
 * setter ORs its own bit into zza before storing its value, and each list adder first replaces its
 * list through z8.q or z8.n when zza() returns false, then appends. The getters read the fields
 * directly. D obtains an ac from the default zzs through C, and w answers the numbered requests
 * from z8.
 */
package com.google.android.libraries.play.games.internal;

public final class cc extends z8 implements h9 {
    private static final G8 zzh = new Zb();
    static final cc zzs = new cc();
    /**
     * Presence bits: 1 for zze, 2 for zzf, 4 for zzi, 8 for zzj, then 0x10 through 0x400 for zzl
     * through zzr, in field order.
     */
    int zza;
    long zze;
    int zzf;
    int zzi;
    int zzj;
    int zzl;
    int zzm;
    int zzn;
    int zzo;
    int zzp;
    int zzq;
    int zzr;
    F8 zzg = z8.m();
    J8 zzk = z8.p();

    static {
        z8.h(cc.class, zzs);
    }

    private cc() {
    }

    public static ac D() {
        return (ac) zzs.C();
    }

    static void access$38100(cc message, long value) {
        // Example: on a fresh message zza goes from 0 to 1, and setting zzf afterwards makes it 3.
        message.zza |= 1;
        message.zze = value;
    }

    static void access$38300(cc message, int value) {
        message.zza |= 2;
        message.zzf = value;
    }

    static void access$38400(cc message, int value) {
        message.zza |= 4;
        message.zzi = value;
    }

    static void access$38500(cc message, int value) {
        message.zza |= 8;
        message.zzj = value;
    }

    static void access$39100(cc message, Yb entry) {
        // A null entry throws a NullPointerException here, before the list is touched.
        entry.getClass();
        J8 entries = message.zzk;
        // The list is replaced by z8.q(entries) only when zza() returns false; otherwise the entry
        // is added to the existing list.
        if (!entries.zza()) {
            message.zzk = z8.q(entries);
        }
        message.zzk.add(entry);
    }

    static void access$39200(cc message, int value) {
        message.zza |= 0x10;
        message.zzl = value;
    }

    static void access$39300(cc message, int value) {
        message.zza |= 0x20;
        message.zzm = value;
    }

    static void access$39400(cc message, int value) {
        message.zza |= 0x40;
        message.zzn = value;
    }

    static void access$39500(cc message, int value) {
        message.zza |= 0x80;
        message.zzo = value;
    }

    static void access$39600(cc message, int value) {
        message.zza |= 0x100;
        message.zzp = value;
    }

    static void access$39700(cc message, int value) {
        message.zza |= 0x200;
        message.zzq = value;
    }

    static void access$39800(cc message, int value) {
        message.zza |= 0x400;
        message.zzr = value;
    }

    static void access$39900(cc message, int value) {
        F8 values = message.zzg;
        if (!values.zza()) {
            message.zzg = z8.n(values);
        }
        // Stores the value minus one, so a caller's 1 is kept as 0 and a 0 as -1.
        message.zzg.zzh(value - 1);
    }

    public final int S() {
        return this.zzf;
    }

    public final int T() {
        return this.zzg.size();
    }

    public final int U() {
        return this.zzi;
    }

    public final int V() {
        return this.zzj;
    }

    public final int W() {
        return this.zzk.size();
    }

    public final int X() {
        return this.zzl;
    }

    public final int Y() {
        return this.zzm;
    }

    public final int Z() {
        return this.zzn;
    }

    public final int a0() {
        return this.zzo;
    }

    public final int b0() {
        return this.zzp;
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
                return z8.i(zzs, "", new Object[] { "", "", "", "", bc.a, "", "", "", Yb.class, "", "", "", "", "", "", "" });
            }
            case 3: {
                return new cc();
            }
            case 4: {
                return new ac(null);
            }
            case 5: {
                return zzs;
            }
        }
    }
}
