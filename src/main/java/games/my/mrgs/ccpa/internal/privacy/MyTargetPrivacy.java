/*
 * Relays the share choice to myTarget as a CCPA consent flag: true to allow and false to prevent.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

class MyTargetPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.my.target.common.MyTargetPrivacy";

    MyTargetPrivacy(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        // Failures, Errors included, are caught and logged, so nothing propagates to the mediator
        // loop.
        try {
            // Fully qualified because this class has the same simple name as the SDK class, so an
            // import would clash.
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(true);
            logSuccessCall(true);
        } catch (Throwable err) {
            logFailedCall(true, err);
        }
    }

    @Override
    public void preventShareData() {
        try {
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(false);
            logSuccessCall(false);
        } catch (Throwable err) {
            logFailedCall(false, err);
        }
    }
}
