/*
 * Forwards the share choice to IronSource as a metadata pair and logs either the success or the
 * caught failure.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.IronSource;

class IronSourcePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.ironsource.mediationsdk.IronSource";

    /**
     * The meaning is inverted here: allowShareData sends "false" under this key and
     * preventShareData sends "true".
     */
    private static final String DO_NOT_SELL = "do_not_sell";

    IronSourcePrivacy(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        // Catching Throwable also catches Errors such as NoClassDefFoundError, so a failing call
        // is only logged.
        try {
            IronSource.setMetaData(DO_NOT_SELL, "false");
            logSuccessCall(true);
        } catch (Throwable th) {
            logFailedCall(true, th);
        }
    }

    @Override
    public void preventShareData() {
        try {
            IronSource.setMetaData(DO_NOT_SELL, "true");
            logSuccessCall(false);
        } catch (Throwable th) {
            logFailedCall(false, th);
        }
    }
}
