/*
 * Builder whose starting message is ConcreteHandle's shared default instance.
 */
package com.google.android.libraries.play.games.internal;

public final class HandleBuilder extends GeneratedBuilder implements MessageLiteOrBuilder {
  HandleBuilder(AbstractHandle abstractHandle) {
    super(ConcreteHandle.DEFAULT_INSTANCE);
  }
}
