package games.my.mrgs.ironsource;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import games.my.mrgs.ironsource.internal.InterstitialListenerAdapter;
import games.my.mrgs.ironsource.internal.MRGSIronSourceImpl;
import games.my.mrgs.ironsource.internal.RewardedVideoListenerAdapter;
import games.my.mrgs.ironsource.internal.RewardedVideoManualListenerAdapter;

/**
 * Adapter to the IronSource SDK. The listeners set here are wrapped before they are
 * passed to {@link IronSource}.
 */
public class MRGSIronSource {

    /**
     * Lazily created with double-checked locking on a volatile field. It is always
     * MRGSIronSourceImpl, which the internal classes cast to.
     */
    @NonNull
    public static MRGSIronSource getInstance() {
        MRGSIronSource localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSIronSource.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGSIronSourceImpl();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private static volatile MRGSIronSource instance;

    /**
     * Protected so that only subclasses can be instantiated.
     */
    protected MRGSIronSource() {
    }

    /**
     * Set a listener to get Interstitial ad based callbacks
     */
    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        // Each call wraps the given listener in a new adapter before handing it to IronSource.
        IronSource.setLevelPlayInterstitialListener(new InterstitialListenerAdapter(listener));
    }

    /**
     * Set a listener to get Rewarded Video ad based callbacks
     */
    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        IronSource.setLevelPlayRewardedVideoListener(new RewardedVideoListenerAdapter(listener));
    }

    /**
     * Set a listener to get Rewarded Video Manual ad based callbacks
     */
    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        IronSource.setLevelPlayRewardedVideoManualListener(new RewardedVideoManualListenerAdapter(listener));
    }
}
