package games.my.mrgs.internal.payautotracker;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.internal.ApiUrlProvider;

/**
 * Tracks the store's purchases without the game reporting them (params' automatic payment
 * tracking). The store adapters live in this package's google part, which this build leaves out,
 * so create reports the tracker as unavailable and the SDK runs without it.
 */
public abstract class InAppPurchaseTracker {

    public static InAppPurchaseTracker create(Context context, String appId, ApiUrlProvider urls, MRGSPlatform platform) {
        MRGSLog.warning("MRGSInAppPurchaseTracker: automatic payment tracking is not available in this build");
        return null;
    }

    public abstract void start();

    public abstract void stop();
}
