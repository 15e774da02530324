/*
 * Relays the share choice to the newer Vungle SDK as a CCPA status flag, true to allow and false
 * to prevent. It shares the Vungle name with VunglePrivacyV6, and each version probes its own
 * class.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.vungle.ads.VunglePrivacySettings;

class VunglePrivacyV7 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.vungle.ads.VunglePrivacySettings";

    VunglePrivacyV7(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // Any failure, Errors included, is caught and logged.
            VunglePrivacySettings.setCCPAStatus(true);
            logSuccessCall(true);
        } catch (Throwable th) {
            logFailedCall(true, th);
        }
    }

    @Override
    public void preventShareData() {
        try {
            VunglePrivacySettings.setCCPAStatus(false);
            logSuccessCall(false);
        } catch (Throwable th) {
            logFailedCall(false, th);
        }
    }
}
