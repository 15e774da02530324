package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Holds one process-wide provider. getInstance returns null until init or setProvider has run.
 */
public class PushProviderDelegate implements PushProvider {

    private static final String tag = "b";

    private final PushProvider provider;

    private static PushProviderDelegate instance;

    private PushProviderDelegate(PushProvider pushProvider) {
        provider = pushProvider;
    }

    /**
     * Any Throwable while constructing a provider, including a class that cannot be loaded, falls
     * back to UnavailablePushProvider.
     */
    private static PushProvider createProvider(MRGSPlatform platform) {
        PushProvider provider;
        try {
            // HUAWEI and FACEBOOK_CLOUD get their own providers, from their own modules when the
            // app ships them. Every other platform uses the Firebase provider.
            if(platform == MRGSPlatform.HUAWEI) {
                provider = (PushProvider) Class.forName("huawei.HuaweiPushProvider").getDeclaredConstructor().newInstance();
            } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
                provider = (PushProvider) Class.forName("app.facebook.cloud.FacebookCloudLogin").getDeclaredConstructor().newInstance();
            } else {
                provider = new firebase.FirebasePushProvider();
            }
        } catch (Throwable e) {
            MRGSLog.vp(tag + " createInstance, failed: " + e.toString());
            provider = new UnavailablePushProvider();
        }
        return provider;
    }

    public static PushProvider getInstance() {
        return instance;
    }

    /**
     * Creates an instance for a specific platform
     * @param platform MRGS platform
     */
    public static void init(MRGSPlatform platform) {
        MRGSLog.function();
        // Calling init again replaces any provider set earlier, including one set by setProvider.
        instance = new PushProviderDelegate(createProvider(platform));
    }

    /**
     * Replaces push provider
     * @param pushProvider The instance of class implemented PushProvider interface
     */
    public static void setProvider(PushProvider pushProvider) {
        MRGSLog.function();
        // Replaces the whole instance. Callers still holding the old instance keep using the old
        // provider.
        instance = new PushProviderDelegate(pushProvider);
    }

    /**
     * Performs service initialization
     * @param context application context
     */
    @Override
    public void initialize2(Context context) {
        provider.initialize2(context);
    }

    /**
     * Starts assigned push provider token requesting process
     * @param callback a callback function that would be invoked with a token value as its argument
     */
    @Override
    public void getToken2(Consumer<PushTokenInfo> callback) {
        provider.getToken2(callback);

    }
}
