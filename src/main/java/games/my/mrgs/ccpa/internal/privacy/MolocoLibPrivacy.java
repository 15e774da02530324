/*
 * Pushes a full privacy settings object to Moloco on each call. It combines the share choice with
 * the COPPA underage answer, so the age flag is re-read from MRGSCOPPA every time.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.moloco.sdk.publisher.privacy.MolocoPrivacy;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAUserUnderage;

public class MolocoLibPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.moloco.sdk.publisher.privacy.MolocoPrivacy";

    MolocoLibPrivacy(@NonNull Context context) {
        super(context);
    }

    /**
     * Only MRGSCOPPAUserUnderage.TRUE counts as age-restricted; any other answer yields false.
     */
    private boolean isAgeRestrictedUser() {
        return MRGSCOPPA.getInstance().isUnderage(context) == MRGSCOPPAUserUnderage.TRUE;
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // The first argument is true in both methods, and the age flag comes from
            // isAgeRestrictedUser; the last argument is false here.
            MolocoPrivacy.setPrivacy(
                    new MolocoPrivacy.PrivacySettings(true,
                            isAgeRestrictedUser(),
                            false));
            logSuccessCall(true);
        } catch (Throwable err) {
            logFailedCall(true, err);
        }
    }

    @Override
    public void preventShareData() {
        try {
            // Same settings as allowShareData, except the last argument is true.
            MolocoPrivacy.setPrivacy(
                    new MolocoPrivacy.PrivacySettings(true,
                            isAgeRestrictedUser(),
                            true));
            logSuccessCall(false);
        } catch (Throwable err) {
            logFailedCall(false, err);
        }
    }
}
