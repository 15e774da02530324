package com.google.android.libraries.play.games.inputmapping.datamodel;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.libraries.play.games.internal.TimestampedValue;
import com.google.android.libraries.play.games.internal.TimestampedValueBuilder;
import com.google.auto.value.AutoValue;

/**
 * A uniqueId and versionString pair used to identify data.
 *
 * <p>A null versionString is stored as the empty string.
 */
@KeepForSdk
@AutoValue
public abstract class InputIdentifier {

  /** Version string of the identified data. */
  @NonNull
  @KeepForSdk
  public abstract String versionString();

  /** Unique id of the identified data. */
  @NonNull
  @KeepForSdk
  public abstract long uniqueId();

  /**
   * Creates a new {@code InputIdentifier} with the specified {@code versionString} and {@code
   * uniqueId}.
   */
  @NonNull
  @KeepForSdk
  public static InputIdentifier create(String versionString, long uniqueId) {
    return (new AutoValue_InputIdentifier(
        (versionString == null ? "" : versionString), uniqueId));
  }

  /**
   * Converts this {@code InputIdentifier} to a {@code TimestampedValue}.
   *
   * <p>The {@code versionString} is set as the name and the {@code uniqueId} as the timestamp of
   * the {@code TimestampedValue}.
   *
   * <p><i>This method is package-private, so it can only be accessed from classes within this
   * package.</i>
   *
   * @return A {@code TimestampedValue}.
   */
  final TimestampedValue toProto() {
    TimestampedValueBuilder timestampedValue = TimestampedValue.newBuilder();
    timestampedValue.setName(versionString());
    timestampedValue.setTimestamp(uniqueId());
    return (TimestampedValue) timestampedValue.build();
  }
}
