/*
 * Stores the share choice for Ogury in the app's default SharedPreferences instead of calling the
 * SDK. The SDK class name is used only for the presence check.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

public class OguryPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.ogury.sdk.Ogury";

    OguryPrivacy(@NonNull Context context) {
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
            // Writes the same key and value that PrivacyMediator already writes before its loop.
            // apply() updates memory at once and saves to disk asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("IABUSPrivacy_String", OPT_IN)
                    .apply();
            logSuccessCall(true);
        } catch (Throwable err) {
            logFailedCall(true, err);
        }
    }

    @Override
    public void preventShareData() {
        try {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("IABUSPrivacy_String", OPT_OUT)
                    .apply();
            logSuccessCall(false);
        } catch (Throwable err) {
            logFailedCall(false, err);
        }
    }
}
