/*
 * Steps through longs from first toward last by a fixed positive or negative step. It stops after
 * yielding a value equal to last.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.LongIterator;

public final class LongRangeIterator extends LongIterator {
	
    private final long step;
    private final long last;
    
    private boolean hasNextValue;
    private long nextValue;

    public LongRangeIterator(long first, long last, long step) {
        this.step = step;
        this.last  = last;
        // The range is empty when a positive step has first > last, or a non-positive step has
        // first < last. In that case nextValue is set to last, so nextLong throws at once.
        hasNextValue = step > 0 ? first <= last : first >= last;
        // last must be reachable from first in whole steps. For example, first=10, last=4, step=-3
        // yields 10, 7, 4.
        nextValue = !hasNextValue ? last : first;
    }

    @Override
    public boolean hasNext() {
        return hasNextValue;
    }

    @Override
    public long nextLong() {
        long value = nextValue;
        // The first call that reaches last returns it and clears hasNextValue. Any call after that
        // throws NoSuchElementException.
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
