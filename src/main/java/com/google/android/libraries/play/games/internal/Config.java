/*
 * Declares a generated message holding identity, limits and settings sub-messages, a revision and
 * a label, and caches the result of its initialization check.
 */
package com.google.android.libraries.play.games.internal;

public final class Config extends GeneratedMessageLite implements MessageLiteOrBuilder {
  static final Config DEFAULT_INSTANCE = new Config();

  private int bitField0;

  /**
   * Initialization cache: 2 means not yet computed, 1 means initialized and 0 means not; op 1
   * returns this value.
   */
  private byte memoizedIsInitialized = 2;

  private Identity identity;

  private Limits limits;

  private Settings settings;

  private int revision;

  private String label = "";

  private Config() {}

  @Override
  protected final Object dynamicMethod(int op, Object arg0, Object arg1) {
    // Any code not listed, code 2 included, reaches default, which stores the state passed in
    // arg0: null gives 0 and anything else gives 1.
    switch (op - 1) {
      case 0:
        return Byte.valueOf(memoizedIsInitialized);
      default:
        if (arg0 == null) {
          memoizedIsInitialized = (byte) 0;
        } else {
          memoizedIsInitialized = (byte) 1;
        }
        return null;
      case 2:
        Object[] objects = new Object[] { "", "", "", "", ConfigKeys.VERIFIER, "", "" };
        return GeneratedMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);
      case 3:
        return new Config();
      case 4:
        return new ConfigBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
    }
  }

  static {
    GeneratedMessage.registerDefaultInstance(Config.class, DEFAULT_INSTANCE);
  }
}
