package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGSDeviceImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Facts about the device and its identifiers. The single instance is an MRGSDeviceImpl.
 */
public abstract class MRGSDevice {
    private static volatile MRGSDevice instance;

    public static MRGSDevice getInstance() {
        MRGSDevice i = instance;
        if (i == null) {
            synchronized (MRGSDevice.class) {
                i = instance;
                if (i == null) {
                    instance = i = new MRGSDeviceImpl();
                }
            }
        }
        return i;
    }

    public abstract String getAdvertisingId();

    public abstract String getAndroidId();

    public abstract int getApplicationHeight();

    public abstract int getApplicationWidth();

    public abstract String getBuildSerial();

    public abstract String getCarrier();

    public abstract String getCountry();

    public abstract void getGeoIpInfo(BiConsumer callback);

    public abstract void getGoogleAccountAsync(Activity activity, MRGSGoogleAccountListener listener);

    public abstract String getHwMemoryMax();

    public abstract String getHwMemoryUse();

    public abstract String getLanguage();

    public abstract String getMacAddressWiFi();

    public abstract String getMacAddressWiFiMD5();

    public abstract String getModel();

    public abstract String getName();

    public abstract void getOpenUDID(CallbackOpenUDID callback);

    public abstract String getOpenUDID();

    public abstract String getPlatform();

    public abstract int getReachability();

    public abstract float getScreenDpiX();

    public abstract float getScreenDpiY();

    public abstract int getScreenHeight();

    public abstract float getScreenScaleDensity();

    public abstract int getScreenWidth();

    public abstract void getSendDictionary(Callback callback);

    public abstract int getStatusBarHeight();

    public abstract String getSystemName();

    public abstract String getSystemVersion();

    public abstract String getTimeZone();

    public abstract void getVendorId(Context context, OnVendorIdCallback callback);

    public abstract boolean hasVendorId();

    public abstract boolean isAdvertisingIdSet();

    public abstract boolean isRooted();

    public abstract void isRootedAsync(Consumer callback);

    public abstract void openApplicationDetailsSettings(Context context);

    public abstract void retrieveGoogleAdvertisingId(AdvertisingIdCallback callback);

    public abstract void getAdvertisingId(Context context, AdvertisingIdCallback callback);

    public abstract void setGraphicsInfo(GraphicsInfo info);

    public interface AdvertisingIdCallback {
        void onSuccess(String advertisingId);

        void onFailure(Exception e);
    }

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    public interface Callback {
        void callback(MRGSMap dictionary);
    }

    public interface MRGSGoogleAccountListener {
        void onGoogleAccountReceived(String accountName);
    }

    public interface OnVendorIdCallback {
        void onSuccess(String vendorId);

        void onFailure(Exception e);
    }

    /**
     * Graphics-device details that the game reports through setGraphicsInfo.
     */
    public abstract static class GraphicsInfo {
        public abstract String getId();

        public abstract String getMemorySize();

        public abstract String getName();

        public abstract String getShaderLevel();

        public abstract String getType();

        public abstract String getVendor();

        public abstract String getVendorId();

        public abstract String getVersion();

        public abstract Boolean isMultiThreaded();

        /**
         * Collects the details; DeviceGraphicsInfo.DeviceGraphicsInfoBuilder is the implementation.
         */
        public interface Builder {
            Builder setId(String id);

            Builder setMemorySize(String memorySize);

            Builder setMultiThreaded(Boolean multiThreaded);

            Builder setName(String name);

            Builder setShaderLevel(String shaderLevel);

            Builder setType(String type);

            Builder setVendor(String vendor);

            Builder setVendorId(String vendorId);

            Builder setVersion(String version);

            GraphicsInfo build();
        }
    }
}
