package consent.ccpa;

import android.content.Context;
import android.content.SharedPreferences;

import storage.PreferenceStorage;

final class CcpaPreferences {
  private final Context context;

  CcpaPreferences(Context context) {
    this.context = context;
  }

  /** Returns the given preference as is, if valid, 0 otherwise. */
  private int validatePreference(int preference) {
    // Only 0 and 1 are stored; any other value is saved as 0, which matches what reading returns
    // when unset.
    if (preference < 0 || preference > 1) {
      return 0;
    }
    return preference;
  }

  private SharedPreferences getPreferences() {
    // Both keys live in the "mrgsccpa" store, so clear() removes both together.
    return PreferenceStorage.getPreferences(context, "mrgsccpa");
  }

  void clear() {
    getPreferences().edit().clear().apply();
  }

  int getUserPreference() {
    return getPreferences().getInt("ccpa_user_preference", 0);
  }

  boolean hasDisabledExternalSdks() {
    return getPreferences().getBoolean("has_disabled_external_sdks", false);
  }

  void setUserPreference(int preference) {
    getPreferences()
        .edit()
        .putInt("ccpa_user_preference", validatePreference(preference))
        .apply();
  }

  void setHasDisabledExternalSdks(boolean hasDisabled) {
    getPreferences().edit().putBoolean("has_disabled_external_sdks", hasDisabled).apply();
  }
}
