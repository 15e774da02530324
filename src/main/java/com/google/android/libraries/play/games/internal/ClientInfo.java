/*
 * Declares a generated message with a name, a version, three int fields and presence bits;
 * dynamicMethod answers the message runtime's 1-based operation codes.
 */
package com.google.android.libraries.play.games.internal;

public final class ClientInfo extends GeneratedMessage implements MessageLiteOrBuilder {
  static final ClientInfo DEFAULT_INSTANCE = new ClientInfo();

  private int bitField0;

  private String name = "";

  private String version = "";

  private int ordinal;

  private int flags;

  private int sequence;

  static {
    registerDefaultInstance(ClientInfo.class, DEFAULT_INSTANCE);
  }

  private ClientInfo() {}

  @Override
  protected final Object dynamicMethod(int op, Object arg0, Object arg1) {
    // Code 1 reports initialized, 3 builds schema info, 4 a fresh instance, 5 a builder and 6 the
    // shared default; code 2 and unknown codes fall through to null.
    switch (op - 1) {
      case 0:
        return Byte.valueOf((byte) 1);
      case 1:
        break;
      case 2:
        Object[] objects = new Object[] { "", "", "", "", "", "" };
        return newMessageInfo(DEFAULT_INSTANCE, "", objects);
      case 3:
        return new ClientInfo();
      case 4:
        return new ClientInfoBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }

    return null;
  }
}
