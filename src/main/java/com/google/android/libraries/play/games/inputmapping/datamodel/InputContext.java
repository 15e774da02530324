package com.google.android.libraries.play.games.inputmapping.datamodel;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.libraries.play.games.internal.InputContextProto;
import com.google.android.libraries.play.games.internal.InputContextProtoBuilder;
import com.google.auto.value.AutoValue;

import java.util.List;

/** A class for representing a game's input context. */
@AutoValue
@KeepForSdk
public abstract class InputContext {
  /** Creates an InputContext directly from its member fields. */
  @NonNull
  @KeepForSdk
  public static InputContext create(
      @NonNull String localizedContextLabel,
      @NonNull InputIdentifier inputContextId,
      @NonNull List<InputGroup> activeRemappingGroups) {
    return new AutoValue_InputContext(inputContextId, localizedContextLabel, activeRemappingGroups);
  }

  /**
   * Creates an InputContext whose {@code InputIdentifier} has the given unique id and an empty
   * version string.
   */
  @NonNull
  @KeepForSdk
  public static InputContext create(
      @NonNull String localizedContextLabel,
      long uniqueId,
      @NonNull List<InputGroup> activeRemappingGroups) {
    return create(
        localizedContextLabel, InputIdentifier.create("", uniqueId), activeRemappingGroups);
  }

  /** Identifier of this context. */
  @NonNull
  @KeepForSdk
  public abstract InputIdentifier inputContextId();

  /** Localizable name for the remapping context. */
  @NonNull
  @KeepForSdk
  public abstract String localizedContextLabel();

  /** List of available {@code InputGroup} objects that support input remapping. */
  @NonNull
  @KeepForSdk
  public abstract List<InputGroup> activeRemappingGroups();

  /** Converts this {@code InputContext} to a {@code InputContextProto}. */
  public final InputContextProto toProto() {
    InputContextProtoBuilder inputContextProto = InputContextProto.newBuilder();

    for (InputGroup inputGroup : activeRemappingGroups()) {
      inputContextProto.addActiveRemappingGroups(inputGroup.toProto());
    }
    inputContextProto.setLocalizedContextLabel(localizedContextLabel());
    inputContextProto.setInputContextId(inputContextId().toProto());
    return (InputContextProto) inputContextProto.build();
  }
}
