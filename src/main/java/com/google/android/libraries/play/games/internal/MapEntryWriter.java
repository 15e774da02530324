/*
 * Adapts the continuation to ProtoWriter.writeEntry, casting the second argument to
 * ValueSerializer.
 */
package com.google.android.libraries.play.games.internal;

final class MapEntryWriter implements CountryCodeContinuation {
  @Override
  public final void writeEntry(ProtoWriter writer, Object obj, Object obj2) {
    writer.writeEntry(obj, (ValueSerializer) obj2);
  }
}
