/*
 * Shared base for per-SDK privacy toggles. Each subclass names one SDK class, and isLibraryExists
 * probes for it through ReflectionHelper so callers can skip SDKs that are absent. The two log
 * helpers report each outcome at verbose level under the MRGSGDPR tag.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.ReflectionHelper;

abstract class BasePrivacy implements PrivacyLibrary {

    /**
     * Value written for the allow case, with OPT_OUT as its prevent counterpart; both are shared
     * by every subclass that passes a US privacy string.
     */
    protected static final String OPT_IN = "1YN-";
    protected static final String OPT_OUT = "1YY-";

    abstract String getLibraryName();

    @NonNull
    protected final Context context;

    BasePrivacy(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isLibraryExists() {
        return ReflectionHelper.classExists(getLibraryName());
    }

    /**
     * Логирует неудачный запрос на запрет/разрешение передачи данных
     *
     * @param isSell - разрешена ли передача данных
     * @param error  - причина ошибки
     */
    protected void logFailedCall(boolean isSell, @NonNull Throwable error) {
        Log.v("MRGSGDPR",
                String.format("<ERROR> Failed to %s CCPA sharing for SDK - %s cause: \n %s", isSell ? "Enabled" : "Disabled", getLibraryName(), error.getMessage()));
    }

    protected void logSuccessCall(boolean isSell) {
        Log.v("MRGSGDPR",
                String.format("<OK> %s CCPA sharing for SDK - %s", isSell ? "Enabled" : "Disabled", getLibraryName()));
    }
}
