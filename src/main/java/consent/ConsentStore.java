package consent;

import android.content.SharedPreferences;

import events.EventTracker;

import storage.PreferenceStorage;

/**
 * The consent record per project: the agreement version last shown and, once accepted, the
 * version, country, advertising choice and time (seconds) of the acceptance.
 */
public final class ConsentStore implements EventTracker {
    private static SharedPreferences preferences() {
        return PreferenceStorage.getPreferences("mrgs.consent");
    }

    public void save(String projectId, int version) {
        preferences().edit().putInt(projectId + ".shown_version", version).apply();
    }

    public void saveConsent(String projectId, int version, String country, boolean withAdvertising) {
        preferences().edit()
                .putInt(projectId + ".version", version)
                .putString(projectId + ".country", country)
                .putBoolean(projectId + ".advertising", withAdvertising)
                .putLong(projectId + ".time", System.currentTimeMillis() / 1000L)
                .apply();
    }

    @Override
    public void trackAgreementAccepted(String projectId, int version, String country, boolean withAdvertising) {
        saveConsent(projectId, version, country, withAdvertising);
    }

    public void clear() {
        preferences().edit().clear().apply();
    }
}
