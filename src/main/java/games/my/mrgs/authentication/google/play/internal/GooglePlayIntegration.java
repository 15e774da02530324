/*
 * Reports this module's state to the integration framework: it counts as enabled once setSettings
 * supplies params and as initialized once initialized() is called, and both appear in
 * getIntegrationResult.
 */
package games.my.mrgs.authentication.google.play.internal;

import app.brarotor.IntegrationModule;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;

final class GooglePlayIntegration extends IntegrationModule {

    private boolean isInitialized;

    private MRGSGooglePlayGamesParams settings;

    private GooglePlayIntegration() {}

    public void setSettings(@NonNull MRGSGooglePlayGamesParams settings) {
        this.settings = settings;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // Example result with settings set but not yet initialized: isEnabled: true,
        // isInitialized: false, each on its own tab-indented line.
        return "MRGSAuthenticationGooglePlay{" +
            "\n\tisEnabled: " + hasSettings() +
            "\n\tisInitialized: " + isInitialized +
        "\n}";
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        return settings != null ? settings.toString() : "MRGSAuthenticationGooglePlay{ empty }";
    }

    @Override
    public boolean hasSettings() {
        return settings != null;
    }

    public void initialized() {
        isInitialized = true;
    }
}
