/*
 * Keeps one user's CCPA choice and a flag for disabled external SDKs in the SharedPreferences file
 * "mrgsccpa", which it looks up through PreferenceStorage on each read and write. One lazily
 * created instance holds the context, and every method works on the values stored for that
 * context. Writes use apply(), so they reach the store at once but are saved to disk in the
 * background. shouldShowButton asks the GDPR compliance info whether this user falls under CCPA.
 */
package ccpa;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;

import privacy.CcpaConsent;
import storage.PreferenceStorage;

public final class CcpaPreferences implements CcpaConsent {
  /**
   * Volatile so that the unlocked first read in getInstance sees a fully built instance.
   */
  private static volatile CcpaPreferences instance;

  private final Context context;

  CcpaPreferences(Context context) {
    this.context = context;
  }

  public static CcpaPreferences getInstance(Context context) {
    CcpaPreferences result = instance;
    if (result == null) {
      synchronized (CcpaPreferences.class) {
        result = instance;
        if (result == null) {
          // The application context is kept when it exists, so the singleton does not hold a
          // shorter-lived context; if it is null, the given context is kept.
          Context app = context.getApplicationContext();
          instance = result = new CcpaPreferences(app != null ? app : context);
        }
      }
    }
    return result;
  }

  public static CcpaPreferences getInstance() {
    // The context argument only matters on the first call; later calls return the existing
    // instance.
    return getInstance(MRGService.getAppContext());
  }

  /** Returns the given preference as is, if valid, 0 otherwise. */
  private int validatePreference(int preference) {
    // For example, 2 or -1 both come back as 0.
    if (preference < 0 || preference > 1) {
      return 0;
    }
    return preference;
  }

  private SharedPreferences getPreferences() {
    return PreferenceStorage.getPreferences(context, "mrgsccpa");
  }

  void clear() {
    getPreferences().edit().clear().apply();
  }

  @Override
  public void clear(Context context) {
    // The argument is ignored; the context held since creation is cleared instead.
    clear();
  }

  public int getPreference() {
    // Returns 0 when nothing has been stored yet.
    return getPreferences().getInt("ccpa_user_preference", 0);
  }

  boolean hasDisabledExternalSdks() {
    return getPreferences().getBoolean("has_disabled_external_sdks", false);
  }

  public void setPreference(int preference) {
    getPreferences()
        .edit()
        .putInt("ccpa_user_preference", validatePreference(preference))
        .apply();
  }

  void setHasDisabledExternalSdks(boolean hasDisabled) {
    getPreferences().edit().putBoolean("has_disabled_external_sdks", hasDisabled).apply();
  }

  /** The CCPA button is shown to users whom the compliance info puts under CCPA. */
  public boolean shouldShowButton() {
    ComplianceInfo info = ((GDPR) MRGSGDPR.getInstance()).getComplianceForContext(context);
    // A missing compliance info hides the button.
    return info != null && info.getUnderCCPA();
  }
}
