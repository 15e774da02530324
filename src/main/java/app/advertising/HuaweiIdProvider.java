package app.advertising;

import android.content.Context;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.AdvertisingIdentifierSource;

import java.io.IOException;

/**
 * Huawei's advertising id (OAID) from HMS Core; the last answer is kept.
 */
public final class HuaweiIdProvider implements AdvertisingIdentifierSource {
    private static final HuaweiIdProvider instance = new HuaweiIdProvider();
    private volatile AdvertisingInfo cachedInfo;

    private HuaweiIdProvider() {
    }

    public static AdvertisingIdentifierSource getInstance() {
        return instance;
    }

    @Override
    public AdvertisingInfo getAdvertisingInfo(Context context) throws IOException {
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
     * Whether HMS Core can be asked on this device.
     */
    @Override
    public boolean isAdTrackingLimited(Context context) {
        try {
            return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            MRGSLog.warning("OAID is not available, cause: " + t);
            return false;
        }
    }
}
