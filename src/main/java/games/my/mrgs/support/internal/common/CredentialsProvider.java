package games.my.mrgs.support.internal.common;

import credentials.BidResponseCaptureConfig;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.ReflectionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges credentials from the optional social and Facebook modules. Each is looked up by class
 * name at runtime, so this works when either module is absent.
 */
public class CredentialsProvider implements BidResponseCaptureConfig {

    private static final String SOCIALS_PROVIDER = "games.my.mrgs.authentication.internal.CredentialsProvider";
    private static final String FACEBOOK_PROVIDER = "games.my.mrgs.authentication.facebook.internal.CredentialsProvider";

    private final BidResponseCaptureConfig baseProvider;
    private final BidResponseCaptureConfig facebookProvider;

    @NonNull
    public static CredentialsProvider newProvider() {
        // Any failure while loading or creating either class drops both providers, and get() then
        // returns an empty list.
        try {
            BidResponseCaptureConfig baseProvider = null;
            if (ReflectionHelper.classExists(SOCIALS_PROVIDER)) {
                BidResponseCaptureConfig baseProviderTmp = (BidResponseCaptureConfig) Class.forName(SOCIALS_PROVIDER).newInstance();
                baseProvider = baseProviderTmp;
            }
            BidResponseCaptureConfig fbProvider = null;
            if (ReflectionHelper.classExists(FACEBOOK_PROVIDER)) {
                BidResponseCaptureConfig fbProviderTmp = (BidResponseCaptureConfig) Class.forName(FACEBOOK_PROVIDER).newInstance();
                fbProvider = fbProviderTmp;
            }
            return new CredentialsProvider(baseProvider, fbProvider);
        } catch (Throwable th) {
            return new CredentialsProvider(null, null);
        }
    }

    private CredentialsProvider(BidResponseCaptureConfig baseProvider, BidResponseCaptureConfig facebookProvider) {
        this.baseProvider = baseProvider;
        this.facebookProvider = facebookProvider;
    }

    @Override
    @NonNull
    public List<MRGSMap> get() {
        // A new list on every call, with base provider entries first and Facebook entries after
        // them.
        List<MRGSMap> creds = new ArrayList<>();

        if (baseProvider != null) {
            creds.addAll(baseProvider.get());
        }

        if (facebookProvider != null) {
            creds.addAll(facebookProvider.get());
        }

        return creds;
    }
}
