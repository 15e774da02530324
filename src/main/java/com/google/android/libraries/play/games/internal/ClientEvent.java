/*
 * Holds one client event as a generated message: an identifier value, a primary and a secondary
 * byte group, a name, a timestamp and a kind. Static setters used by the builder store a field,
 * and for the identifier and both groups they also set a presence bit in bitField0. Getters fall
 * back to the field type's default instance when a field was never set. dynamicMethod answers the
 * message runtime's requests for schema info, new instances, builders and the shared default.
 */
package com.google.android.libraries.play.games.internal;

public final class ClientEvent extends GeneratedMessage implements MessageLiteOrBuilder {
  static final ClientEvent DEFAULT_INSTANCE = new ClientEvent();

  /**
   * Presence bits are 1 for group, 2 for identifier and 4 for secondary group; name, timestamp and
   * kind have no bit.
   */
  int bitField0;
  TimestampedValue identifier;
  ByteString group;
  ByteString secondaryGroup;
  String name = "";
  long timestamp;
  int kind;

  static {
    registerDefaultInstance(ClientEvent.class, DEFAULT_INSTANCE);
  }

  private ClientEvent() {}

  public static ClientEventBuilder newBuilder() {
    return (ClientEventBuilder) DEFAULT_INSTANCE.newBuilderForType();
  }

  /**
   * Unlike the other setters, this one records no presence bit for the name.
   */
  static void setName(ClientEvent message, String value) {
    // Throws on a null value.
    value.getClass();
    message.name = value;
  }

  static void setGroup(ClientEvent message, ByteString value) {
    value.getClass();
    message.group = value;
    message.bitField0 |= 1;
  }

  static void setIdentifier(ClientEvent message, TimestampedValue value) {
    value.getClass();
    message.identifier = value;
    message.bitField0 |= 2;
  }

  static void setSecondaryGroup(ClientEvent message, ByteString value) {
    value.getClass();
    message.secondaryGroup = value;
    message.bitField0 |= 4;
  }

  public final String getName() {
    return name;
  }

  public final ByteString getGroup() {
    ByteString byteString = group;
    if (byteString == null) {
      return ByteString.getDefaultInstance();
    }
    return byteString;
  }

  public final TimestampedValue getIdentifier() {
    TimestampedValue timestampedValue = identifier;
    if (timestampedValue == null) {
      return TimestampedValue.getDefaultInstance();
    }
    return timestampedValue;
  }

  /**
   * Only the secondary group offers a presence check; it reads bit 4, which setSecondaryGroup
   * sets.
   */
  public final boolean hasSecondaryGroup() {
    return (bitField0 & 4) != 0;
  }

  public final ByteString getSecondaryGroup() {
    ByteString byteString = secondaryGroup;
    if (byteString == null) {
      return ByteString.getDefaultInstance();
    }
    return byteString;
  }

  /**
   * Maps the stored kind through KindUtil.getNumber and reports a lookup result of 0 as 1, so this
   * getter never returns 0.
   */
  public final int getKind() {
    int lookup = KindUtil.getNumber(kind);
    if (lookup == 0) {
      return 1;
    }
    return lookup;
  }

  @Override
  protected final Object dynamicMethod(int i, Object obj, Object obj2) {
    // Operation codes are 1-based: after subtracting 1, case 0 is the initialization flag, 2 is
    // schema info, 3 a new instance, 4 a builder and 5 the default; any other case returns null.
    int ordinal = i - 1;
    if (ordinal == 0) {
      // Always reports the message as initialized.
      return Byte.valueOf((byte) 1);
    }
    if (ordinal == 2) {
      Object[] objArr = {"", "", "", "", "", "", ""};
      return newMessageInfo(DEFAULT_INSTANCE, "", objArr);
    } else if (ordinal == 3) {
      return new ClientEvent();
    } else {
      if (ordinal == 4) {
        return new ClientEventBuilder(null);
      }
      if (ordinal != 5) {
        return null;
      }
      return DEFAULT_INSTANCE;
    }
  }
}
