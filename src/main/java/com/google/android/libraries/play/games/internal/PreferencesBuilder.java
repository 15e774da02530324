/*
 * Builder for Preferences messages, started from the Preferences shared default instance.
 */
package com.google.android.libraries.play.games.internal;

public final class PreferencesBuilder extends GeneratedBuilder implements MessageLiteOrBuilder {
  PreferencesBuilder(PreferencesParent preferences) {
    super(Preferences.DEFAULT_INSTANCE);
  }
}
