/*
 * Serves device information from the application Context that MRGService holds: screen metrics,
 * identifiers, carrier, country, memory, root status, network reachability and time zone. Most
 * getters read a value once and cache it in a field, using null, zero or a false flag to mean "not
 * read yet". Slow lookups run through ThreadUtils.invokeInBackground or ExecutorUtils, and ID
 * callbacks are posted back with ExecutorUtils.runOnMainThread. getSendDictionary collects nearly
 * all getters into one MRGSMap once the OpenUDID is known.
 */
package games.my.mrgs.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdentifierSource;
import games.my.mrgs.internal.identifier.AndroidIdentifierManager;
import games.my.mrgs.internal.identifier.HuaweiIdentifierManager;
import games.my.mrgs.internal.identifier.OpenUdidManager;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import app.device.DeviceUtils;
import app.device.Preconditions;
import storage.ExecutorUtils;
import storage.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class MRGSDeviceImpl extends MRGSDevice {

    /**
     * Every system lookup goes through this. Only some callers check it for null
     * (getDisplayMetrics, getOpenUDID, getHwMemoryUse); the others dereference it directly or
     * catch the failure.
     */
    final Context getAppContext() {
        return MRGService.getAppContext();
    }

    /**
     * These screen values are cached from DisplayMetrics, and 0 means not read yet. A value that
     * really is 0 is therefore read again on every call.
     */
    private int applicationWidth = 0;
    private int applicationHeight = 0;
    private float screenDpiX = 0;
    private float screenDpiY = 0;
    private float screenScaleDensity = 0;
    /**
     * Stays null while no context is available, so later calls retry.
     */
    private DisplayMetrics displayMetrics = null;

    private String androidId = null;
    /**
     * Three states: null means no check has started; otherwise it holds the latest known result.
     * It is volatile because background checks write it.
     */
    private volatile Boolean rooted = null;

    private String macAddressWiFi = null;
    private String macAddressWiFiMD5 = null;
    private String carrier = null;
    private String model = null;
    /**
     * Written by OpenUdidConsumer when a UDID arrives, which happens off the calling thread.
     */
    volatile String openUDID = null;
    /**
     * Both fields are filled by AdvertisingIdTask in the background. retrieveGoogleAdvertisingId
     * serves the cached ID only while this flag is true.
     */
    volatile boolean advertisingIdSet;
    volatile String advertisingId;

    /**
     * Stays null until the background read of /proc/meminfo finishes. hwMemoryFetching stops a
     * second read from being queued while one is pending.
     */
    private volatile String hwMemoryMax = null;
    private volatile boolean hwMemoryFetching = false;
    /**
     * Cached until refreshHwMemoryUse clears it.
     */
    private volatile String hwMemoryUse = null;

    private volatile GraphicsInfo graphicsInfo;

    public String getOpenUDID() {
        return openUDID;
    }

    /**
     * Generates a value through OpenUdidManager on every call; unlike the openUDID field, nothing
     * is cached.
     */
    private String getIdentifierUdid() {
        MRGSLog.function();
        return OpenUdidManager.getInstance().generateOpenUdid(getAppContext());
    }

    private DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            try {
                Context context = getAppContext();
                if(context != null) {
                    // Metrics come from the application context's resources. Any Throwable is
                    // logged and the field stays null, so the next call tries again.
                    Context app = context.getApplicationContext();
                    if (app != null) {
                        displayMetrics = app.getResources().getDisplayMetrics();
                    }
                }
            } catch (Throwable t) {
                Log.e("MRGSDevice", "getDisplayMetrics exception " + t.getMessage(), t);
            }
        }
        return displayMetrics;
    }

    @Override
    public String getAdvertisingId() {
        MRGSLog.function();
        // Returns whatever HuaweiIdentifierManager holds right now and starts no fetch; the
        // Context overload below does the asynchronous fetch.
        return HuaweiIdentifierManager.getInstance().getId();
    }

    @Override
    public String getAndroidId() {
        MRGSLog.function();
        if (androidId == null) {
            androidId = Settings.Secure.getString(getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // A missing ID is stored as an empty string, so the settings provider is queried only
            // once.
            if (androidId == null) {
                androidId = "";
            }
        }
        return androidId;
    }

    @Override
    public int getApplicationHeight() {
        MRGSLog.function();
        // getScreenHeight returns this same cached heightPixels value.
        if (applicationHeight == 0 && getDisplayMetrics() != null) {
            applicationHeight = getDisplayMetrics().heightPixels;
        }

        return applicationHeight;
    }

    @Override
    public int getApplicationWidth() {
        MRGSLog.function();
        if (applicationWidth == 0 && getDisplayMetrics() != null) {
            applicationWidth = getDisplayMetrics().widthPixels;
        }

        return applicationWidth;
    }

    @Override
    public String getBuildSerial() {
        MRGSLog.function();
        return Build.SERIAL;
    }

    @Override
    public String getCarrier() {
        MRGSLog.function();
        if (carrier == null) {
            try {
                TelephonyManager tManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                carrier = tManager.getSimOperatorName();
            } catch (Throwable e) {
                Log.e("MRGSDevice::getCarrier", "Throwable " + e.getMessage(), e);
            }

            if (carrier == null) {
                carrier = "";
            }
        }

        return carrier;
    }

    @Override
    public String getCountry() {
        MRGSLog.function();
        String ret = "";
        try {
            TelephonyManager tManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tManager != null) {
                // Tries the network country first, then the SIM country. If both are empty or
                // telephony fails, it falls back to the default locale's country. The result is
                // upper-cased with Locale.ROOT, e.g. "de" becomes "DE", and is not cached.
                ret = tManager.getNetworkCountryIso();
                if (ret == null || ret.length() < 1) {
                    ret = tManager.getSimCountryIso();
                }
            }
        } catch (Throwable e) {
            Log.e("MRGSDevice::getCountry", "Throwable " + e.getMessage(), e);
        }

        if ((ret == null || ret.length() < 1) && Locale.getDefault() != null) {
            ret = Locale.getDefault().getCountry();
        }

        return (ret != null) ? ret.toUpperCase(Locale.ROOT) : "";
    }

    @Override
    public void getGeoIpInfo(BiConsumer callback) {
        MRGSLog.function();
        // A null callback is rejected here, before any request reaches GeoIpFetcher.
        Preconditions.requireNonNull(callback, "callback cannot be null");
        GeoIpFetcher.getInstance().requestInfo(callback);
    }

    @Override
    public void getGoogleAccountAsync(Activity activity, final MRGSGoogleAccountListener listener) {
        MRGSLog.function();

        // The listener is registered before the chooser starts, so it is in place when the result
        // arrives. The cast requires MRGService.getInstance() to be an MRGServiceImpl.
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        service.addActivityResultListener(new ActivityResultListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                // Request code 10012 ties the result to the chooser started below. The listener
                // removes itself on the first matching result, whatever the outcome. If the result
                // is neither OK nor CANCELED, or is OK with a null intent, the listener is never
                // called.
                if (requestCode == 10012) {
                    service.removeActivityResultListener(this);

                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                        listener.onGoogleAccountReceived(accountName);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        // Cancellation is reported as an empty account name.
                        listener.onGoogleAccountReceived("");
                        MRGSLog.d("getGoogleAccountAsync user canceled account choosing");
                    }
                }
            }
        });

        // Limits the chooser to accounts of type "com.google".
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);

        logAndStartActivityForResult(activity, intent, 10012);
    }

    @Override
    public String getHwMemoryMax() {
        MRGSLog.function();
        // The first call queues the read and returns null; later calls return the stored total
        // once the task has finished. The flag is set before queueing, so calls made in the
        // meantime do not queue another read.
        if (this.hwMemoryMax == null && !hwMemoryFetching) {
            this.hwMemoryFetching = true;
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    long total = 0L;
                    RandomAccessFile reader = null;

                    long free;
                    try {
                        reader = new RandomAccessFile("/proc/meminfo", "r");
                        long[] sizesOfMemory = new long[4];

                        // Reads the first four lines, each shaped "Name: value kB", and keeps the
                        // number. A missing line makes readLine return null, so the split throws
                        // and control lands in the catch.
                        for(int i = 0; i < 4; ++i) {
                            String load = reader.readLine();
                            String[] tokens = load.split(":");
                            String mem = tokens[1].replace("kB", "").trim();
                            sizesOfMemory[i] = Long.parseLong(mem);
                        }

                        // Converts kB to MB by integer division, e.g. 3882616 kB gives 3791.
                        total = sizesOfMemory[0] / 1024L;

                        // This sum is used only in the debug log line.
                        free = (sizesOfMemory[1] + sizesOfMemory[2] + sizesOfMemory[3]) / 1024L;
                        MRGSLog.d("total " + total + " free " + free + " rate " + (int)((float)(total - free) / (float)total * 100.0F));
                    } catch (Exception e) {
                        Log.e("MRGService", e.getMessage(), e);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException closeError) {
                                Log.e("MRGService", closeError.getMessage(), closeError);
                            }
                        }
                        // Runs in finally, so every read clears the flag and stores a value. A
                        // read that fails before the total is parsed stores "0", and that cached
                        // value is never replaced.
                        hwMemoryMax = "" + total;
                        hwMemoryFetching = false;
                    }
                }
            });
        }

        return this.hwMemoryMax;
    }

    @Override
    public String getHwMemoryUse() {
        MRGSLog.function();
        if (this.hwMemoryUse == null) {
            // Without a context or an activity service, the usage is cached as "0".
            ActivityManager activityManager = (ActivityManager) (getAppContext() != null ?
                    getAppContext()
                            .getSystemService(Context.ACTIVITY_SERVICE) : null);

            if (activityManager == null) {
                this.hwMemoryUse = "0";
            } else {
                // Only this process is queried. getTotalPss is in kB, so dividing by 1024 gives
                // MB, e.g. 262144 kB gives 256. With one PID requested, the loop's final
                // assignment is that process's value.
                Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                int memory = 0;
                if (memoryInfoArray != null) {
                    for (Debug.MemoryInfo memoryInfo : memoryInfoArray) {
                        memory = memoryInfo.getTotalPss() / 1024;
                    }
                }

                this.hwMemoryUse = "" + memory;
            }
        }

        return this.hwMemoryUse;
    }

    @Override
    public String getLanguage() {
        MRGSLog.function();
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getMacAddressWiFi() {
        MRGSLog.function();

        try {
            // Any exception, including a null service or a null MAC from getConnectionInfo,
            // returns an empty string. The cache stays unset, so the next call tries again.
            if (this.macAddressWiFi == null) {
                WifiManager w;
                try {
                    w = (WifiManager) getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                } catch (Exception e) {
                    return "";
                }

                WifiInfo winfo = w.getConnectionInfo();
                this.macAddressWiFi = winfo.getMacAddress().toUpperCase();
            }

            return this.macAddressWiFi;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getMacAddressWiFiMD5() {
        MRGSLog.function();
        // The hash is cached even when getMacAddressWiFi returned its empty failure value, so a
        // later successful read does not change it.
        if (this.macAddressWiFiMD5 == null) {
            String mac = getMacAddressWiFi();
            if (mac != null) {
                this.macAddressWiFiMD5 = MRGSUtils.md5(mac);
            }
        }
        return this.macAddressWiFiMD5;
    }

    @Override
    public String getModel() {
        MRGSLog.function();
        if (this.model == null) {
            // Manufacturer and model are joined by one space; getName returns the same string.
            this.model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        }

        return this.model;
    }

    @Override
    public String getName() {
        MRGSLog.function();
        return getModel();
    }

    @Override
    public void getOpenUDID(CallbackOpenUDID callback) {
        MRGSLog.function();
        Log.d("MRGSDevice", "getOpenUDID, called with callback = [" + callback + "]");

        // A cached UDID is delivered at once, on the calling thread.
        if (this.openUDID != null) {
            Log.d("MRGSDevice", "getOpenUDID, return cached result: " + this.openUDID);
            callback.result(this.openUDID);
            return;
        }

        Context context = MRGService.getAppContext();
        // Without a context, the callback gets null at once and nothing is cached.
        if (context == null) {
            Log.e("MRGSDevice", "Could getOpenUDID because context is null");
            callback.result(null);
            return;
        }
        // The lookup runs on the executor. OpenUdidConsumer caches the received UDID on this
        // object before passing it on, so later calls take the cached branch.
        ExecutorUtils.execute(() -> {
            OpenUdidManager.getInstance().getOpenUdid(context, new OpenUdidConsumer(this, callback));
        });
    }

    @Override
    public String getPlatform() {
        MRGSLog.function();
        return "Android";
    }

    @Override
    public int getReachability() {
        MRGSLog.function();
        return getNetworkType(getAppContext());
    }

    @Override
    public float getScreenDpiX() {
        MRGSLog.function();
        if (screenDpiX == 0 && getDisplayMetrics() != null) {
            screenDpiX = getDisplayMetrics().xdpi;
        }
        return screenDpiX;
    }

    @Override
    public float getScreenDpiY() {
        MRGSLog.function();
        if (screenDpiY == 0 && getDisplayMetrics() != null) {
            screenDpiY = getDisplayMetrics().ydpi;
        }
        return screenDpiY;
    }

    @Override
    public int getScreenHeight() {
        MRGSLog.function();
        // Returns the same heightPixels value as the application height; no separate screen size
        // is read.
        return getApplicationHeight();
    }

    @Override
    public float getScreenScaleDensity() {
        MRGSLog.function();
        if (screenScaleDensity == 0 && getDisplayMetrics() != null) {
            screenScaleDensity = getDisplayMetrics().scaledDensity;
        }
        return screenScaleDensity;
    }

    @Override
    public int getScreenWidth() {
        MRGSLog.function();
        return getApplicationWidth();
    }


    @Override
    public void getSendDictionary(final Callback callback) {
        MRGSLog.function();
        // The map is built inside the OpenUDID callback. It therefore runs on whichever thread
        // delivers that result, and the caller's callback fires only after it.
        getOpenUDID(new CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                MRGSMap d = new MRGSMap();

                d.addObject("openUDID", openUDID);
                // "udid" is generated fresh by OpenUdidManager and is separate from "openUDID"
                // above.
                d.addObject("udid", getIdentifierUdid());

                if (DeviceUtils.hasAdvertisingId()) {
                    d.addObject("advertisingIdentifier", DeviceUtils.getAdvertisingId());
                }
                if (DeviceUtils.hasVendorId()) {
                    d.addObject("identifierForVendor", DeviceUtils.getVendorIdentifier());
                }

                d.addObject("language", getLanguage());
                d.addObject("country", getCountry());
                d.addObject("systemVersion", getSystemVersion());
                d.addObject("name", getName());
                d.addObject("model", getModel());
                d.addObject("localizedModel", getModel());
                d.addObject("systemName", getSystemName());
                // On the first call this is still null, because the memory read has only just been
                // queued.
                d.addObject("memoryMax", getHwMemoryMax());
                d.addObject("memoryUse", getHwMemoryUse());
                d.addObject("screenWidth", getScreenWidth());
                d.addObject("screenHeight", getScreenHeight());
                d.addObject("applicationWidth", getApplicationWidth());
                d.addObject("applicationHeight", getApplicationHeight());
                // Always sent as 1, regardless of the display metrics.
                d.addObject("screenScale", 1);
                d.addObject("scaleDensity", getScreenScaleDensity());
                d.addObject("screenDpiX", getScreenDpiX());
                d.addObject("screenDpiY", getScreenDpiY());
                d.addObject("currentTime", MRGSUtils.getCurrentTime());
                d.addObject("timeZone", getTimeZone());
                d.addObject("platform", getPlatform());
                d.addObject("reachability", getReachability());
                d.addObject("carrier", getCarrier());
                d.addObject("bootTime", DeviceUtils.getBootTime());

                if (DeviceUtils.isTestDevice2()) {
                    d.addObject("testDevice", 1);
                }

                // May still be false here while the background root check runs; sent as "1" or
                // "0".
                d.addObject("jailbreak", isRooted() ? "1" : "0");

                callback.callback(d);
            }
        });
    }

    @Override
    public int getStatusBarHeight() {
        MRGSLog.function();
        if (getDisplayMetrics() != null) {
            // Treats the bar as 25 density-independent pixels, rounded up, e.g. density 2.75 gives
            // ceil(68.75) = 69. Returns 0 when no metrics are available.
            int mPaddingPX = (int) Math.ceil((25 * getDisplayMetrics().density));
            return mPaddingPX;
        }
        return 0;
    }

    @Override
    public String getSystemName() {
        MRGSLog.function();
        return "Android";
    }

    @Override
    public String getSystemVersion() {
        MRGSLog.function();
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getTimeZone() {
        MRGSLog.function();
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // Offset in minutes at the current instant, so daylight saving time is included.
        int offsetFromUtc = tz.getOffset(now.getTime()) / (1000 * 60);
        // Formats sign, hours and minutes, e.g. 330 gives "+0530" and -210 gives "-0330".
        // Locale.ENGLISH keeps the digits ASCII.
        String offset = String.format(Locale.ENGLISH, "%s%02d%02d", (offsetFromUtc >= 0) ? "+" : "-",
                Math.abs(offsetFromUtc / 60), Math.abs(offsetFromUtc % 60));

        return offset;
    }

    @Override
    public void getVendorId(Context context, OnVendorIdCallback callback) {
        MRGSLog.function();
        AdvertisingIdentifierSource source = AndroidIdentifierManager.getInstance();
        String id = source.getId();
        // A non-empty ID already held by AndroidIdentifierManager is posted to the main thread
        // without a fetch.
        if (StringUtils.isNotEmpty(id)) {
            ExecutorUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(id);
                }
            });
            return;
        }
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Otherwise the fetch runs in the background and every outcome is posted to
                    // the main thread. Unlike getAdvertisingId, a null ID is passed to onSuccess
                    // as is.
                    final String result = source.getAdvertisingInfo(context).getId();
                    ExecutorUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final NoClassDefFoundError e) {
                    // NoClassDefFoundError is an Error, so the Exception branch would not catch
                    // it. It is reported as a ClassNotFoundException that keeps the message and
                    // cause.
                    Log.v("MRGSDevice", "getVendorId failed, cause: " + e.getMessage());
                    ExecutorUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new ClassNotFoundException(e.getMessage(), e.getCause()));
                        }
                    });
                } catch (final Exception e) {
                    Log.v("MRGSDevice", "getVendorId, fail to retrieve vendor ID: " + e.getMessage());
                    ExecutorUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean hasVendorId() {
        MRGSLog.function();
        AdvertisingIdentifierSource source = AndroidIdentifierManager.getInstance();
        // Reports availability from AndroidIdentifierManager only; nothing is fetched.
        return source.isAvailable();
    }

    @Override
    public boolean isAdvertisingIdSet() {
        MRGSLog.function();
        // Availability comes from HuaweiIdentifierManager, not from the advertisingIdSet field
        // that retrieveGoogleAdvertisingId fills.
        AdvertisingIdentifierSource source = HuaweiIdentifierManager.getInstance();
        return source.isAvailable();
    }

    @Override
    public boolean isRooted() {
        MRGSLog.function();
        // false is stored before the check is queued, so the first call returns false. Later calls
        // see true once the background check finds Superuser.apk or a su file. The check follows
        // the same steps as checkRooted, including skipping the fixed directory list when PATH is
        // unset.
        if (rooted == null) {
            rooted = false;

            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    if ((new File("/system/app/Superuser.apk")).exists()) {
                        rooted = true;
                    } else {
                        String paths = System.getenv("PATH");
                        if (paths != null) {
                            String[] paths1 = paths.split(":");
                            if (!hasSuBinary(paths1)) {
                                paths1 = new String[]{
                                        "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                                        "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"
                                };
                                if (hasSuBinary(paths1)) {
                                    rooted = true;
                                }
                            } else {
                                rooted = true;
                            }
                        }
                    }
                }
            });
        }

        return rooted;
    }

    @Override
    public void isRootedAsync(final Consumer callback) {
        MRGSLog.function();
        // Any known result, including the provisional false set by isRooted, is returned at once
        // on the calling thread.
        if (rooted != null) {
            callback.accept(rooted);
            return;
        }

        ThreadUtils.invokeInBackground(() -> {
            // The lock ensures concurrent async callers run checkRooted at most once between them.
            // The callback runs on the background thread while the lock is held.
            synchronized (MRGSDeviceImpl.this) {
                if(rooted == null) {
                    rooted = checkRooted();
                    callback.accept(rooted);
                    return;
                }
                callback.accept(rooted);
            }
        });
    }

    private boolean checkRooted() {
        // Checks Superuser.apk first, then a su file in each PATH directory, then a su file in a
        // fixed list of directories. The first hit returns true.
        if ((new File("/system/app/Superuser.apk")).exists()) {
            return true;
        }

        String paths = System.getenv("PATH");
        // With no PATH variable, the fixed directory list is never checked.
        if (paths == null) {
            return false;
        }

        String[] paths1 = paths.split(":");
        if (hasSuBinary(paths1)) {
            return true;
        }

        paths1 = new String[]{
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/"
        };
        return hasSuBinary(paths1);
    }

    private static boolean hasSuBinary(String[] paths) {
        int length = paths.length;

        for(int i = 0; i < length; ++i) {
            String path = paths[i];
            StringBuilder b = new StringBuilder();
            // Adds a trailing slash when one is missing, so "/system/bin" and "/system/bin/" both
            // test "/system/bin/su".
            if(!path.endsWith("/")) {
                path += "/";
            }
            path = b.append(path).append("su").toString();
            if((new File(path)).exists()) {
                return true;
            }
        }

        return false;
    }

    // 0 - not connected, 1 - mobile, 2 - Wi-Fi or Ethernet; any connected Wi-Fi or Ethernet network gives 2.
    private int getNetworkType(Context context) {

        boolean haveConnectedWifi = false;
        boolean haveConnection = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network is examined; a null NetworkInfo, or one not connected, is skipped.
        Network[] netArer = cm.getAllNetworks();

        for (Network net : netArer) {
            NetworkInfo netInfo = cm.getNetworkInfo(net);
            if (netInfo != null && netInfo.isConnected()) {
                // Once a Wi-Fi or Ethernet network is seen, the flag stays true whatever the other
                // networks are.
                haveConnectedWifi = haveConnectedWifi || isWifiNetworkType(netInfo.getType());
                haveConnection = true;
            }
        }

        if (haveConnection) {
            if (haveConnectedWifi) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * TYPE_WIFI and TYPE_ETHERNET are the types reported as 2.
     */
    private static boolean isWifiNetworkType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void openApplicationDetailsSettings(Context context) {
        MRGSLog.function();
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package: URI points the settings screen at this app. NEW_TASK allows the start from
        // a non-Activity context.
        Uri uri = Uri.parse("package:" + context.getPackageName());
        i.setData(uri);
        logAndStartActivity(context, i);
    }

    public GraphicsInfo getGraphicsInfo() {
        return graphicsInfo;
    }

    @Override
    public void retrieveGoogleAdvertisingId(AdvertisingIdCallback callback) {
        MRGSLog.function();
        // A stored non-null ID is posted to the main thread. Otherwise AdvertisingIdTask fetches
        // it in the background and stores it.
        if (advertisingIdSet) {
            ExecutorUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(advertisingId);
                }
            });
            return;
        }

        ThreadUtils.invokeInBackground(new AdvertisingIdTask(this, callback));
    }

    @Override
    public void setGraphicsInfo(GraphicsInfo info) {
        graphicsInfo = info;
    }

    public void refreshHwMemoryUse() {
        // Clears the cache, then recomputes on the executor. A getHwMemoryUse call in between also
        // sees null and computes the value on its own thread.
        hwMemoryUse = null;
        ExecutorUtils.execute(this::getHwMemoryUse);
    }

    @Override
    public void getAdvertisingId(final Context context, AdvertisingIdCallback callback) {
        MRGSLog.function();
        final AdvertisingIdentifierSource source = HuaweiIdentifierManager.getInstance();
        final String id = source.getId();
        // A non-empty ID already held by HuaweiIdentifierManager is posted to the main thread
        // without a fetch.
        if (StringUtils.isNotEmpty(id)) {
            ExecutorUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(id);
                }
            });
            return;
        }
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                String advertisingId;
                try {
                    advertisingId = source.getAdvertisingInfo(context).getId();
                    // A null or empty fetched ID is reported through onSuccess as an empty string,
                    // not as a failure.
                    if (!StringUtils.isNotEmpty(advertisingId)) {
                        advertisingId = "";
                    }
                    final String finalAdvertisingId = advertisingId;
                    ExecutorUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(finalAdvertisingId);
                        }
                    });
                } catch (final NoClassDefFoundError e) {
                    // This is an Error, not an Exception, so it needs its own branch. It is
                    // converted to a ClassNotFoundException.
                    Log.v("MRGSDevice", "#getAdvertisingId failed, cause: " + e.getMessage());
                    ExecutorUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new ClassNotFoundException(e.getMessage(), e.getCause()));
                        }
                    });
                } catch (final Exception e) {
                    Log.v("MRGSDevice", "#getAdvertisingId, fail to retrieve advertising ID: " + e.getMessage());
                    ExecutorUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    // Reports the call to SafeDK before starting the activity.
    public static void logAndStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        // The log line is written even for a null intent, in which case nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // Reports the call to SafeDK before starting the activity.
    public static void logAndStartActivity(Context context, Intent intent) {
        // The log line is written even for a null intent, in which case nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
