/*
 * Declares a closed range over Comparable values that also exposes the ordering check it uses.
 */
package app.ranges;

import kotlin.ranges.ClosedRange;

public interface ComparableClosedRange extends ClosedRange {
    @Override
    boolean contains(Comparable comparable);

    @Override
    boolean isEmpty();

    boolean lessThanOrEqual(Comparable a, Comparable b);
}
