/*
 * Drives the older Vungle SDK entirely through reflection. It resolves the nested Consent enum by
 * name, picks the OPTED_IN or OPTED_OUT constant, and calls the static updateCCPAStatus with the
 * enum class as the parameter type, so no SDK type is referenced at compile time.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.ReflectionHelper;

class VunglePrivacyV6 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.vungle.warren.Vungle";
    private static final String CONSENT_ENUM = "com.vungle.warren.Vungle$Consent";

    VunglePrivacyV6(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    private Object getOptInSaleEnum() throws ClassNotFoundException {
        Class<?> clazz = Class.forName(CONSENT_ENUM);
        // Enum.valueOf throws IllegalArgumentException if the constant is absent; the exception
        // propagates to the caller's catch.
        return Enum.valueOf((Class<Enum>) clazz, "OPTED_IN");
    }

    private Object getOptOutSaleEnum() throws ClassNotFoundException {
        Class<?> clazz = Class.forName(CONSENT_ENUM);
        return Enum.valueOf((Class<Enum>) clazz, "OPTED_OUT");
    }

    @Override
    public void allowShareData() {
        try {
            // The enum class is looked up twice per call, once for the parameter type and once
            // inside the helper; a ClassNotFoundException from either lookup is logged.
            ReflectionHelper.invokeStaticMethod(LIBRARY_CLASS, "updateCCPAStatus", new Class[]{Class.forName(CONSENT_ENUM)}, getOptInSaleEnum());
            logSuccessCall(true);
        } catch (Throwable th) {
            logFailedCall(true, th);
        }
    }

    @Override
    public void preventShareData() {
        try {
            ReflectionHelper.invokeStaticMethod(LIBRARY_CLASS, "updateCCPAStatus", new Class[]{Class.forName(CONSENT_ENUM)}, getOptOutSaleEnum());
            logSuccessCall(false);
        } catch (Throwable th) {
            logFailedCall(false, th);
        }
    }
}
