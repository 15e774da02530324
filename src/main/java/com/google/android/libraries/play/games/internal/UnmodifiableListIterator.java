/*
 * Base list iterator that refuses mutation: add and set always throw
 * UnsupportedOperationException, while traversal is left to subclasses and UnmodifiableIterator.
 */
package com.google.android.libraries.play.games.internal;

import java.util.ListIterator;

public abstract class UnmodifiableListIterator extends UnmodifiableIterator implements ListIterator {
  @Override
  public final void add(Object obj) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void set(Object obj) {
    throw new UnsupportedOperationException();
  }

  protected UnmodifiableListIterator() {
  }
}
