/*
 * Passes the CCPA data-sharing choice to the Vungle SDK as an opted-in or opted-out status, and
 * logs each call's success or failure through the base class.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.vungle.warren.Vungle;

class VunglePrivacy extends BasePrivacyConsent {

    private static final String LIBRARY_CLASS = "com.vungle.warren.Vungle";

    VunglePrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        // Catching Throwable also covers errors such as NoClassDefFoundError when the Vungle SDK
        // is absent at runtime, so the failure is logged instead of propagating.
        try {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
