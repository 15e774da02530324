/*
 * Gathers social-network credentials from optional authentication modules that are looked up by
 * class name at runtime. newProvider instantiates each module whose class is present, and get
 * concatenates whatever the loaded ones return; a module that is absent contributes nothing.
 */
package games.my.mrgs.support.internal.common;

import credentials.CredentialsSource;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.ReflectionHelper;

import java.util.ArrayList;
import java.util.List;

public class CredentialsProvider implements CredentialsSource {

    private static final String SOCIALS_PROVIDER = "games.my.mrgs.authentication.internal.CredentialsProvider";
    private static final String FACEBOOK_PROVIDER = "games.my.mrgs.authentication.facebook.internal.CredentialsProvider";

    private final CredentialsSource baseProvider;
    private final CredentialsSource facebookProvider;

    @NonNull
    public static CredentialsProvider newProvider() {
        // Any failure while loading either module discards both, for example a class that does not
        // implement CredentialsSource or has no accessible no-argument constructor. The resulting
        // provider then always returns an empty list.
        try {
            CredentialsSource baseProvider = null;
            if (ReflectionHelper.classExists(SOCIALS_PROVIDER)) {
                CredentialsSource baseProviderTmp = (CredentialsSource) Class.forName(SOCIALS_PROVIDER).newInstance();
                baseProvider = baseProviderTmp;
            }
            CredentialsSource fbProvider = null;
            if (ReflectionHelper.classExists(FACEBOOK_PROVIDER)) {
                CredentialsSource fbProviderTmp = (CredentialsSource) Class.forName(FACEBOOK_PROVIDER).newInstance();
                fbProvider = fbProviderTmp;
            }
            return new CredentialsProvider(baseProvider, fbProvider);
        } catch (Throwable th) {
            return new CredentialsProvider(null, null);
        }
    }

    private CredentialsProvider(CredentialsSource baseProvider, CredentialsSource facebookProvider) {
        this.baseProvider = baseProvider;
        this.facebookProvider = facebookProvider;
    }

    @Override
    @NonNull
    public List<MRGSMap> get() {
        // Builds a new list on every call. The base module's entries come first, then Facebook's,
        // and duplicates are not removed.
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
