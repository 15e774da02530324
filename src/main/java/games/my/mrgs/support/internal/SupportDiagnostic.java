/*
 * Reports the support setup to the integration checker, using the params given by module init.
 * Before setParams, or after it is given null, the host shows as "null", the settings info is an
 * empty placeholder, and hasSettings is false.
 */
package games.my.mrgs.support.internal;

import app.brarotor.IntegrationModule;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.support.MRGSMyGamesSupportParams;

final class SupportDiagnostic extends IntegrationModule {

    private static final String TAG = "MRGSMyGamesSupport";

    @Nullable
    private MRGSMyGamesSupportParams settings;

    /**
     * There is no public constructor; the module obtains this instance through
     * IntegrationChecker.getModule.
     */
    private SupportDiagnostic() {
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // isEnabled is always written as true. Without settings the result is
        // "MRGSMyGamesSupport{\n\tisEnabled: true\n\thost: null\n}".
        return TAG + "{\n\tisEnabled: true\n\thost: " + (settings != null ? settings.getHost() : null) + "\n}";
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        return (settings != null) ? settings.toString() : "MRGSMyGamesSupportParams:{ <empty> }";
    }

    public void setParams(final @Nullable MRGSMyGamesSupportParams settings) {
        this.settings = settings;
    }

    @Override
    public boolean hasSettings() {
        return this.settings != null;
    }
}
