/*
 * Steps through ints from first toward last by a fixed positive or negative step. It stops after
 * yielding a value equal to last.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator  extends IntIterator {
	
    private final int step;
    private final int last;
    
    private boolean hasNextValue;
    private int nextValue;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        // The range is empty when a positive step has first > last, or a non-positive step has
        // first < last. In that case nextValue is set to last, so nextInt reaches the throw at
        // once.
        hasNextValue = step > 0 ? first <= last : first >= last;
        // For the stop to work, last must be reachable from first in whole steps. For example,
        // first=1, last=5, step=2 yields 1, 3, 5.
        nextValue = !hasNextValue ? last : first;
    }

    @Override
    public boolean hasNext() {
        return hasNextValue;
    }

    @Override
    public int nextInt() {
        int value = nextValue;
        // Reaching last ends the iteration. The first hit returns last and clears hasNextValue,
        // and any later call throws.
        if (value == last) {
            if (!hasNextValue) {
                throw new NoSuchElementException();
            }
            hasNextValue = false;
        } else {
            nextValue += step;
        }
        return value;
    }
}
