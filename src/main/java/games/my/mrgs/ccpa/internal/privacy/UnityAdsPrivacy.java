/*
 * Records the share choice as Unity Ads metadata. Each call builds a MetaData object for the
 * stored context, sets the consent key to true or false, and commits it.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.unity3d.ads.metadata.MetaData;

class UnityAdsPrivacy extends BasePrivacy {

    /**
     * Also used as the presence probe, so the check passes whenever the metadata class is on the
     * classpath.
     */
    private static final String LIBRARY_CLASS = "com.unity3d.ads.metadata.MetaData";

    private static final String UNITY_PRIVACY_CONSENT = "privacy.consent";

    UnityAdsPrivacy(@NonNull Context context) {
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
            MetaData metaData = new MetaData(context);
            metaData.set(UNITY_PRIVACY_CONSENT, true);
            // commit follows set inside the same try, so a failure at either step is logged as one
            // failed call.
            metaData.commit();
            logSuccessCall(true);
        } catch (Throwable th) {
            logFailedCall(true, th);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MetaData metaData = new MetaData(context);
            metaData.set(UNITY_PRIVACY_CONSENT, false);
            metaData.commit();
            logSuccessCall(false);
        } catch (Throwable th) {
            logFailedCall(false, th);
        }
    }
}
