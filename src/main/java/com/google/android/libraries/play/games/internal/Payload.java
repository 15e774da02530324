/*
 * Declares a generated message that holds one value of varying type, with valueCase recording
 * which kind is set and starting at 0.
 */
package com.google.android.libraries.play.games.internal;

public final class Payload extends GeneratedMessage implements MessageLiteOrBuilder {
  static final Payload DEFAULT_INSTANCE = new Payload();

  private Object value;
  private int valueCase = 0;

  static {
    registerDefaultInstance(Payload.class, DEFAULT_INSTANCE);
  }

  private Payload() {}

  @Override
  protected final Object dynamicMethod(int i, Object obj, Object obj2) {
    // Op 1 always reports initialized; op 3 builds schema info using FieldVerifier.VERIFIER; ops
    // 4, 5 and 6 return a new instance, a builder and the default; other codes return null.
    int ordinal = i - 1;
    if (ordinal == 0) {
      return Byte.valueOf((byte) 1);
    }
    if (ordinal == 2) {
      Object[] objArr = {"", "", FieldVerifier.VERIFIER};
      return newMessageInfo(DEFAULT_INSTANCE, "", objArr);
    } else if (ordinal == 3) {
      return new Payload();
    } else {
      if (ordinal == 4) {
        return new PayloadBuilder(null);
      }
      if (ordinal != 5) {
        return null;
      }
      return DEFAULT_INSTANCE;
    }
  }
}
