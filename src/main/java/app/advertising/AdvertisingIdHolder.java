package app.advertising;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.AdvertisingIdentifierSource;

import java.io.IOException;

/**
 * The Google advertising id from Play services; the last answer is kept.
 */
public final class AdvertisingIdHolder implements AdvertisingIdentifierSource {
    private static final AdvertisingIdHolder instance = new AdvertisingIdHolder();
    private volatile AdvertisingInfo cachedInfo;

    private AdvertisingIdHolder() {
    }

    public static AdvertisingIdentifierSource getInstance() {
        return instance;
    }

    /**
     * Blocks while Play services answer, so it must not run on the main thread.
     */
    @Override
    public AdvertisingInfo getAdvertisingInfo(Context context)
            throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException {
        final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        AdvertisingInfo result = new AdvertisingInfo() {
            @Override
            public String getId() {
                return info.getId();
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return info.isLimitAdTrackingEnabled();
            }
        };
        cachedInfo = result;
        return result;
    }

    @Override
    public String getId() {
        AdvertisingInfo info = cachedInfo;
        return info != null ? info.getId() : null;
    }

    @Override
    public boolean isAvailable() {
        return getId() != null;
    }

    /**
     * Whether Play services can be asked on this device.
     */
    @Override
    public boolean isAdTrackingLimited(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            MRGSLog.warning("GAID is not available, cause: " + t);
            return false;
        }
    }
}
