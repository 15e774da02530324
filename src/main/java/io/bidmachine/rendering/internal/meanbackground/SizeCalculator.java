/*
 * Works out a reduced size from a width, a height and a base size. FixedSizeCalculator does this
 * with the divisor fixed when it is constructed.
 */
package io.bidmachine.rendering.internal.meanbackground;

import kotlin.ranges.RangesKt;

public interface SizeCalculator {
    int calculate(int width, int height, int size);

    public static final class FixedSizeCalculator implements SizeCalculator {
        private final int divisor;

        public FixedSizeCalculator(int divisor) {
            this.divisor = divisor;
        }

        public int getDivisor() {
            return this.divisor;
        }

        // Scales size by the smaller dimension relative to the divisor, clamped to [1, size].
        @Override // io.bidmachine.rendering.internal.meanbackground.SizeCalculator
        public int calculate(int width, int height, int size) {
            // The division is done in float, so a divisor of 0 throws no exception. The upper
            // bound is max(1, size), so a size of 0 or less always gives 1. For example, with
            // width 200, height 100, size 50 and divisor 400: 100/400 = 0.25, and 50 * 0.25 =
            // 12.5, which truncates to 12. With divisor 10, 50 * 10 = 500 is clamped down to 50.
            return RangesKt.coerceIn((int) (((float) size) * (((float) Math.min(width, height)) / getDivisor())), 1, Math.max(1, size));
        }
    }
}
