/*
 * Adapts IterableContinuation to ProtoWriter.writeEntries, casting the extra argument to the
 * ValueSerializer used for the entries.
 */
package com.google.android.libraries.play.games.internal;

import java.util.Iterator;

final class IteratorEntryWriter implements IterableContinuation {
  @Override
  public final void writeEntries(ProtoWriter writer, Iterator iterator, Object obj) {
    writer.writeEntries(iterator, (ValueSerializer) obj);
  }
}
