/*
 * Wraps a byte buffer with counters c and d and a limit e that starts at Integer.MAX_VALUE;
 * offset, length and the flag are not stored.
 */
package com.google.android.libraries.play.games.internal;

final class f8 extends g8 {
    private int d;
    private int e;
    private final byte[] b;
    private int c;

    f8(byte[] buffer, int offset, int len, boolean immutable, byte[] unused) {
        super(null);
        this.e = Integer.MAX_VALUE;
        this.b = buffer;
        this.c = 0;
    }

    /** Clears the stored limit and returns its previous value. */
    public final int c(int oldLimit) {
        int oldLimit2 = this.e;
        this.e = 0;
        // The argument is ignored. c is folded into d, e.g. c 3 and d 4 give d 7 and c 0; a sum of
        // zero or less zeroes d.
        int newLimit = this.c + this.d;
        this.c = newLimit;
        if (newLimit > 0) {
            this.d = newLimit;
            this.c = 0;
            return oldLimit2;
        }
        this.d = 0;
        return oldLimit2;
    }
}
