/*
 * Sets Mintegral's do-not-track flag purely through reflection, so this class compiles without the
 * SDK. The presence check probes one class name, while the calls go through a separate factory
 * class.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.ReflectionHelper;

class MintegralPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.mintegral.msdk.MIntegralSDK";
    private static final String MINTEGRAL_FACTORY_CLASS = "com.mintegral.msdk.out.MIntegralSDKFactory";

    MintegralPrivacy(@NonNull Context context) {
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
            // Each call fetches the SDK instance from the static factory and then calls
            // setDoNotTrackStatus(boolean): allowing passes false and preventing passes true. Any
            // reflection failure lands in the catch and is logged.
            Object sdk = ReflectionHelper.callStaticMethod(MINTEGRAL_FACTORY_CLASS, "getMIntegralSDK");
            ReflectionHelper.invokeInstanceMethod(sdk, "setDoNotTrackStatus", new Class[]{boolean.class}, false);
            logSuccessCall(true);
        } catch (Throwable th) {
            logFailedCall(true, th);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Object sdk = ReflectionHelper.callStaticMethod(MINTEGRAL_FACTORY_CLASS, "getMIntegralSDK");
            ReflectionHelper.invokeInstanceMethod(sdk, "setDoNotTrackStatus", new Class[]{boolean.class}, true);
            logSuccessCall(false);
        } catch (Throwable th) {
            logFailedCall(false, th);
        }
    }
}
