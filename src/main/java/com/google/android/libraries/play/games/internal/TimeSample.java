/*
 * Declares a generated message holding a single timestamp with a presence bit, and caches the
 * result of its initialization check.
 */
package com.google.android.libraries.play.games.internal;

public final class TimeSample extends GeneratedMessageLite implements MessageLiteOrBuilder {
  static final TimeSample DEFAULT_INSTANCE = new TimeSample();
  private int bitField0;
  private long timestamp;
  private byte memoizedIsInitialized = 2;

  static {
    GeneratedMessage.registerDefaultInstance(TimeSample.class, DEFAULT_INSTANCE);
  }

  private TimeSample() {}

  @Override
  protected final Object dynamicMethod(int i, Object obj, Object obj2) {
    int ordinal = i - 1;
    if (ordinal == 0) {
      return Byte.valueOf(memoizedIsInitialized);
    }
    if (ordinal == 2) {
      Object[] objArr = {"", ""};
      return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE, "", objArr);
    } else if (ordinal == 3) {
      return new TimeSample();
    } else {
      if (ordinal == 4) {
        return new TimeSampleBuilder(null);
      }
      if (ordinal != 5) {
        // Reached for op 2 and unknown codes: stores 1 if obj is non-null and 0 otherwise, and op
        // 1 later returns that value; the initial 2 means not yet computed.
        int ordinal2 = obj == null ? (byte) 0 : (byte) 1;
        memoizedIsInitialized = (byte) ordinal2;
        return null;
      }
      return DEFAULT_INSTANCE;
    }
  }
}
