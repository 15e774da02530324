/*
 * Iterates a FieldMap, first through the array-backed entryList by index and then through the
 * overflow map, whose iterator is created only on first use. remove deletes the last returned
 * entry from whichever part it came from, and it needs a preceding call to next.
 */
package com.google.android.libraries.play.games.internal;

import java.util.Iterator;
import java.util.Map;

final class LazyEntryIterator implements Iterator {
  private Iterator iterator;
  /**
   * Index of the last returned array entry; it starts at -1 so the first next reads slot 0.
   */
  private int index;
  private boolean canRemove;
  final FieldMap map;

  private final Iterator entryIterator() {
    if (this.iterator == null) {
      this.iterator = this.map.overflowEntries().entrySet().iterator();
    }
    return this.iterator;
  }

  @Override
  public final boolean hasNext() {
    // More entries remain if another array slot follows the index or the overflow map still has
    // entries; with 3 array entries and index 1, slot 2 remains.
    if (this.index + 1 < this.map.entryList().size() || (!this.map.overflowEntries().isEmpty() && entryIterator().hasNext())) {
      return true;
    }
    return false;
  }

  @Override
  public final Object next() {
    this.canRemove = true;
    if (++this.index < this.map.entryList().size()) {
      return (Map.Entry) this.map.entryList().get(this.index);
    }
    return (Map.Entry) entryIterator().next();
  }

  @Override
  public final void remove() {
    if (this.canRemove) {
      this.canRemove = false;
      this.map.checkMutable();
      // After array entry i is removed, the index moves back to i-1 so the following next reads
      // slot i again.
      if (this.index < this.map.entryList().size()) {
        FieldMap fieldMap = this.map;
        int i = this.index;
        this.index = i - 1;
        fieldMap.removeArrayEntry(i);
        return;
      }
      entryIterator().remove();
      return;
    }
    throw new IllegalStateException("remove() was called before next()");
  }

  LazyEntryIterator(FieldMap fieldMap, byte[] bArr) {
    this.map = fieldMap;
    this.index = -1;
  }
}
