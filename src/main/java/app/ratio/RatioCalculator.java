/*
 * Computes start/end clamped to 0..1; for example, 3 and 4 give 0.75, and 5 and 4 give 1.
 */
package app.ratio;

public class RatioCalculator {
    public float ratio(int start, int end) {
        // Non-positive inputs give 0, which also avoids dividing by zero.
        if ((end <= 0) || (start <= 0))
            return 0;

        final float fraction = (float) start / end;
        return fraction > 1 ? 1 : fraction;
    }
}
