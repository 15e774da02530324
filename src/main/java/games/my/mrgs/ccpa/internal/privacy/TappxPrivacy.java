/*
 * Passes the US privacy string to Tappx's privacy manager, obtained for the stored context on each
 * call: OPT_IN to allow and OPT_OUT to prevent.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tappx.sdk.android.Tappx;

public class TappxPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.tappx.sdk.android.Tappx";

    TappxPrivacy(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // Any Throwable from fetching the manager or setting the value is logged as a failure
            // instead of reaching PrivacyMediator.
            Tappx.getPrivacyManager(context).setUSPrivacy(OPT_IN);
            logSuccessCall(true);
        } catch (Throwable err) {
            logFailedCall(true, err);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Tappx.getPrivacyManager(context).setUSPrivacy(OPT_OUT);
            logSuccessCall(false);
        } catch (Throwable err) {
            logFailedCall(false, err);
        }
    }
}
