package app.ranges;

import kotlin.ranges.d_2;

public interface ComparableClosedRange extends d_2 {
    @Override
    boolean a(Comparable comparable);

    @Override
    boolean isEmpty();

    /**
     * Ordering used for the bound checks, supplied by each implementation.
     */
    boolean lessThanOrEqual(Comparable a, Comparable b);
}
