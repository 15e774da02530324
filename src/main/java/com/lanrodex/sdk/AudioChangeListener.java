/*
 * Tracks the device's audio outputs and reports the usable render routes to the native layer
 * through the JNI `androidsdk` functions, as one lazily created, process-wide instance. setContext
 * must run first because most methods use mAudioManager without a null check.
 * registerAudioRouteChangeListeners then installs AudioManager callbacks, a background route scan,
 * a Bluetooth-permission poll on API 31+ and a communication-device-changed listener. Each of
 * these can lead to checkAudioRouteAndApplyChanges, which maps every output device to a
 * VxaRenderRoute and passes the list as a native array. On API 31+, setCommunicationDevice records
 * an intended device, and a seven-second watchdog plus the changed listener feed
 * checkIntendedCommunicationDevice, which rescans routes up to three times and then clears the
 * device.
 */
package com.lanrodex.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.lanrodex.sdk.jni.SWIGTYPE_p_VxaRenderRoute;
import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.lanrodex.sdk.jni.VxaRenderRoute;
import com.lanrodex.sdk.jni.androidsdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Obtain it only through getInstance; its fields are shared by the caller's thread, the permission
 * timer thread, the route-scan thread and the two single-thread executors.
 */
public class AudioChangeListener {
    private static final String TAG = "Lanrodex AudioChangeListnr";

    private VxaAudioChangeBroadcastReceiver mVxaAudioChangeBroadcastReceiver = null;
    /**
     * A non-null value here or in mVxaAudioChangeBroadcastReceiver counts as registered: it makes
     * registerAudioRouteChangeListeners return at once and lets
     * unregisterAudioRouteChangeListeners proceed.
     */
    private VxaAudioDeviceCallback mVxaAudioDeviceCallback = null;
    private VxaAudioRecordingCallback mVxaAudioRecordingCallback = null;

    private Context mContext = null;
    private AudioManager mAudioManager = null;
    private BluetoothScoManager mBluetoothScoManager = null;
    /**
     * Null until registerAudioInterruptionListener runs; updateBluetoothState keeps its
     * BluetoothScoManager in step with the one held here.
     */
    CallsAudioInterruptionListener mCallsAudioInterruptionListener = null;
    /**
     * AudioDeviceInfo type that setCommunicationDevice last selected, or 0 when it found no
     * matching available device; callbacks compare reported types against it.
     */
    private int mIntendedCommunicationDevice = 0;
    /**
     * Set by setCommunicationDevice when the requested type differs from the current device. It is
     * read and cleared in checkIntendedCommunicationDevice on executor threads, hence volatile.
     */
    private volatile boolean mShouldUpdateCommunicationDevice = false;
    /**
     * Thread on which AudioManager delivers communication-device-changed callbacks; non-null means
     * the listener is registered.
     */
    private ScheduledExecutorService mHandleOnCommunicationDeviceChangedExecutor = null;
    @TargetApi(31)
    private AudioManager.OnCommunicationDeviceChangedListener mOnCommunicationDeviceChangedListener = null;
    /**
     * One-shot executor for the seven-second watchdog; setCommunicationDevice replaces it and
     * cancelCommunicationDeviceWatchdog shuts it down and nulls it.
     */
    private ScheduledExecutorService mHandleCommunicationDeviceWatchdogExecutor = null;
    /**
     * Consecutive mismatch count: 1 to 3 trigger a route rescan, 4 clears the device, and higher
     * values do nothing until it is reset to 0.
     */
    private int mNumberOfCommunicationDeviceRetries = 0;
    /**
     * Last permission result, which the timer compares with a fresh check to detect a grant or
     * revoke.
     */
    private boolean mIsBTPermissionGranted = false;
    /**
     * Created as a daemon timer so it does not keep the process alive; static, and shared because
     * only the single instance uses it.
     */
    private static Timer mBluetoothPermissionTimer;

    /**
     * Example: intended 7 (Bluetooth SCO) and a reported 2 (speaker) with an update pending passes
     * the early exit, so the counter goes from 0 to 1 and the routes are rescanned. After that the
     * flag is false, so a mismatch is judged only against the intended type.
     */
    @TargetApi(31)
    private void checkIntendedCommunicationDevice(int callbackType, boolean isOnCommunicationDeviceChangedCallback) {
         Log.i(TAG, "Should update communication device is " + mShouldUpdateCommunicationDevice
                 + ", intended communication device is " + mIntendedCommunicationDevice
                 + ", effective communication device type is " + callbackType
                 + ", communication device retry number " + mNumberOfCommunicationDeviceRetries);

         // Nothing to retry when the intended device is already in effect, or when no update is pending and either
         // no device is intended or the earpiece (type 1) was reported by the communication device changed callback.
         if (mIntendedCommunicationDevice == callbackType
                 || (!mShouldUpdateCommunicationDevice
                 && (mIntendedCommunicationDevice == 0
                 || (isOnCommunicationDeviceChangedCallback && callbackType == 1)))) {
             // Only an exact match resets the retry budget; the other early exits keep the current
             // count.
             if (mIntendedCommunicationDevice == callbackType) {
                 mNumberOfCommunicationDeviceRetries = 0;
                 mShouldUpdateCommunicationDevice = false;
             }
             return;
         }

        // With the flag cleared, a later earpiece report from the listener returns early instead
        // of counting as another failure.
        mShouldUpdateCommunicationDevice = false;
        mNumberOfCommunicationDeviceRetries++;
        // Counts above 4 take neither branch, so retries stop until
        // resetNumberOfCommunicationDeviceRetries or a matching report sets the counter to 0.
        if (mNumberOfCommunicationDeviceRetries <= 3) {
            Log.i(TAG, "Check audio route and apply changes invoked.");
            checkAudioRouteAndApplyChanges();
        } else if (mNumberOfCommunicationDeviceRetries == 4) {
            Log.i(TAG, "Clear communication device.");
            // After repeated retries, give up and clear the communication device.
            mAudioManager.clearCommunicationDevice();
        }
    }

    /**
     * Matches on the route's string form. Any other string, Unknown included, gives 0, and
     * setCommunicationDevice then looks for an available device of type 0.
     */
    @TargetApi(31)
    private int getAudioDeviceInfoType(VxaRenderRoute requestedAudioDeviceType) {
        String route = requestedAudioDeviceType.toString();
        switch(route)
        {
            case "Speakerphone":
                return AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
            case "Earpiece":
                return AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            case "BluetoothSCO":
                return AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            case "BLEHeadset":
                return AudioDeviceInfo.TYPE_BLE_HEADSET;
            case "Unknown":
                return 0;
        }
        return 0;
    }

    /**
     * The holder class is only initialised on first access, so the instance is created lazily; the
     * JVM's class-initialisation guarantee makes this thread-safe without locking.
     */
    public static AudioChangeListener getInstance() {
        return AudioChangeListenerHolder.sInstance;
    }

    /**
     * Several device types collapse into one route: both wired types give Wired, HDMI and eARC
     * give HDMI, the three USB types give USB, and BLE speaker gives BluetoothA2DP. Unlisted types
     * are logged and become Unknown, which checkAudioRouteAndApplyChanges drops.
     */
    private VxaRenderRoute getVxaRenderRoute(AudioDeviceInfo device) {
        switch(device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return VxaRenderRoute.Earpiece;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return VxaRenderRoute.Speakerphone;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return VxaRenderRoute.Wired;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return VxaRenderRoute.BluetoothSCO;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return VxaRenderRoute.BluetoothA2DP;
            case AudioDeviceInfo.TYPE_HDMI:
            case AudioDeviceInfo.TYPE_HDMI_EARC:
                return VxaRenderRoute.HDMI;
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return VxaRenderRoute.USB;
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return VxaRenderRoute.BLEHeadphone;
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return VxaRenderRoute.BluetoothA2DP;
            default:
                Log.w(TAG, "Unknown AudioDeviceInfo type value: " + device.getType());
                return VxaRenderRoute.Unknown;
        }
    }

    /**
     * Android 12 (API 31) moved Bluetooth access to the runtime BLUETOOTH_CONNECT permission;
     * older releases check the install-time BLUETOOTH permission.
     */
    private boolean hasBluetoothPermission() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
        return mContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lets checkAudioRouteAndApplyChanges drop Bluetooth routes when permission is missing; A2DP
     * is then allowed back in explicitly.
     */
    private boolean isRouteBluetooth(VxaRenderRoute route){
        return route == VxaRenderRoute.BluetoothA2DP || route == VxaRenderRoute.BluetoothSCO ||
                route == VxaRenderRoute.BLEHeadset || route == VxaRenderRoute.BLEHeadphone;
    }

    /**
     * Only the first call creates the executor and listener; while the executor is non-null, later
     * calls do nothing.
     */
    private void registerOnCommunicationDeviceChangedListener() {
        if (mAudioManager == null) {
            Log.e(TAG, "Audio manager is not initialized (Audio Manager is null)");
            return;
        }

        if (Build.VERSION.SDK_INT >= 31) {
            if (mHandleOnCommunicationDeviceChangedExecutor == null) {
                mHandleOnCommunicationDeviceChangedExecutor = Executors.newSingleThreadScheduledExecutor();
                try {
                    mOnCommunicationDeviceChangedListener = new AudioManager.OnCommunicationDeviceChangedListener() {
                        @Override
                        public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
                            Log.i(TAG, "AudioManager.onCommunicationDeviceChanged callback, intended communication device type is " + mIntendedCommunicationDevice
                                    + ", callback communication device type is " + device.getType());
                            // Cancel the watchdog when nothing is intended, or when the reported device
                            // is neither the intended one nor the earpiece.
                            if (mIntendedCommunicationDevice == 0
                                    || (mIntendedCommunicationDevice != device.getType()
                                    && device.getType() != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
                                cancelCommunicationDeviceWatchdog();
                            }
                            // Passing true lets checkIntendedCommunicationDevice ignore earpiece
                            // reports from this callback once no update is pending.
                            checkIntendedCommunicationDevice(device.getType(), true);
                        }
                    };
                    // Callbacks run on the dedicated executor thread, so
                    // checkIntendedCommunicationDevice and any rescan it starts run there.
                    mAudioManager.addOnCommunicationDeviceChangedListener(mHandleOnCommunicationDeviceChangedExecutor, mOnCommunicationDeviceChangedListener);
                } catch (RejectedExecutionException exception) {
                    // Nulling the executor lets a later registration attempt try again.
                    mHandleOnCommunicationDeviceChangedExecutor = null;
                    Log.e(TAG, "Unable to schedule a task to handle OnCommunicationDeviceChangedListener.", exception);
                }
            }
        } else {
            Log.e(TAG, "OnCommunicationDeviceChangedListener is only supported for API level 31 and later.");
        }
    }

    /**
     * Returns early when nothing was registered. Otherwise it clears the communication device,
     * detaches the listener, shuts down its executor and cancels any pending watchdog, leaving
     * fields null so registration can be repeated.
     */
    private void unregisterOnCommunicationDeviceChangedListener() {
        if (mHandleOnCommunicationDeviceChangedExecutor == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            mAudioManager.clearCommunicationDevice();
            mAudioManager.removeOnCommunicationDeviceChangedListener(mOnCommunicationDeviceChangedListener);
        }
        // shutdownNow interrupts a callback that is running and drops any that are queued.
        mHandleOnCommunicationDeviceChangedExecutor.shutdownNow();
        mOnCommunicationDeviceChangedListener = null;
        mHandleOnCommunicationDeviceChangedExecutor = null;
        cancelCommunicationDeviceWatchdog();
    }

    /**
     * Creates the SCO manager when permission is present and none exists, and drops it when
     * permission is gone. The interruption listener is handed the same instance or null, so both
     * never hold different managers.
     */
    private void updateBluetoothState(boolean isPermissionGranted) {
        if (isPermissionGranted) {
            if (mBluetoothScoManager == null) {
               mBluetoothScoManager = new BluetoothScoManager(mContext);
               if (mCallsAudioInterruptionListener != null) {
                    mCallsAudioInterruptionListener.setBluetoothScoManager(mBluetoothScoManager);
               }
            }
        } else {
            if (mBluetoothScoManager != null) {
                mBluetoothScoManager = null;
                if (mCallsAudioInterruptionListener != null) {
                    mCallsAudioInterruptionListener.setBluetoothScoManager(null);
                }
            }
        }
    }

    // Reads the optional "com.lanrodex.sdk.downmix_speakerphone_enabled" meta-data and applies the downmix setting,
    // flipped for devices whose "BRAND MODEL DEVICE" string contains one of the exception substrings.
    void applyDownmixForSpeakerphoneConfig() {
            // Default exception substrings, used when the meta-data does not supply its own list.
            boolean shouldDownmixForSpeakerphone = true;
            String exceptionsToDownmixCaseInsensitiveDelimitedByCommas = "oculus,meta,miramar,hollywood,eureka";
            boolean shouldDownmixForSpeakerphoneFlipExceptions;
            try {
                android.content.pm.ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(
                        mContext.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    String appMetaDataString = appInfo.metaData.getString("com.lanrodex.sdk.downmix_speakerphone_enabled");
                    // Starts as one empty string so the later value.length check has an array even
                    // though only a read meta-data string replaces it.
                    String[] value = new String[]{""};
                    boolean hasDownmixAssigned = false;
                    boolean isDownmixAssignedFormatIncorrect = false;
                    if (appMetaDataString != null) {
                        // Limit 2 keeps everything after the first comma as the exception list.
                        // Example: "True , Pixel,SM-G" becomes "true , pixel,sm-g" and splits into
                        // "true" and "pixel,sm-g".
                        value = appMetaDataString.toLowerCase().split("\\s*,\\s*", 2);
                        value[0] = value[0].trim();
                        if (value[0].equals("true")) {
                            shouldDownmixForSpeakerphone = true;
                            hasDownmixAssigned = true;
                        } else if (value[0].equals("false")) {
                            shouldDownmixForSpeakerphone = false;
                            hasDownmixAssigned = true;
                        } else {
                            // An unrecognised first word is marked as assigned but malformed, so
                            // the error is logged and the default true with the built-in exception
                            // list stays in effect.
                            hasDownmixAssigned = true;
                            isDownmixAssignedFormatIncorrect = true;
                        }
                    }

                    if (hasDownmixAssigned && !isDownmixAssignedFormatIncorrect) {
                        if (value.length > 1) {
                            exceptionsToDownmixCaseInsensitiveDelimitedByCommas = value[1];
                            // Remove whitespace around the delimiters
                            exceptionsToDownmixCaseInsensitiveDelimitedByCommas = exceptionsToDownmixCaseInsensitiveDelimitedByCommas.replaceAll("\\s*,\\s*", ",");
                        } else {
                            // A bare "true" or "false" empties the exception list, so no device
                            // gets the flipped value.
                            exceptionsToDownmixCaseInsensitiveDelimitedByCommas = "";
                        }
                    } else if (isDownmixAssignedFormatIncorrect){
                        Log.e(TAG, "'com.lanrodex.sdk.downmix_speakerphone_enabled' meta-data string has syntax errors. See Lanrodex documentation. Examples of valid strings: " +
                                "\"true\" or \"false\" or \"true,brand,brand_two model,model_two\" or \"false,model_three device,device_two\" " +
                                "(where those brands, models, and devices are replaced with values that are retrieved by android.os.Build.* strings). " +
                                "This string is case-insensitive. The list of substrings specifies exceptions to the true/false rule. " +
                                "Substrings are checked if they are found within '\"BRAND MODEL DEVICE\" for the current device.");
                    } else {
                        Log.i(TAG, "No app meta-data was relevant to Lanrodex configurations.");
                    }
                } else {
                    Log.i(TAG, "Lanrodex did not find any optional meta-data to check for configurations.");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Lanrodex could not access this application's info through PackageManager to check for relevant meta-data.");
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "Unexpected exception.");
                e.printStackTrace();
            }
            // String.split drops trailing empty strings, and an empty list yields a single empty
            // entry, which the loop skips.
            String[] exceptionsToDownmix = exceptionsToDownmixCaseInsensitiveDelimitedByCommas.split(",");
            if (exceptionsToDownmix.length > 0) {
                // last element will have whitespaces trimmed
                exceptionsToDownmix[exceptionsToDownmix.length - 1] = exceptionsToDownmix[exceptionsToDownmix.length - 1].trim();
            }
            // The fields are joined with spaces and lowercased so entries match case-insensitively
            // and one entry can span two fields. Example: with meta-data "true,abc" and BRAND
            // "ABC", the string starts "abc ", so false is sent.
            String brandModelDeviceLowercase = (android.os.Build.BRAND + " " + Build.MODEL + " " + Build.DEVICE).toLowerCase();
            for (String downmixException : exceptionsToDownmix) {
                // Skip empty entries, since every string contains the empty string
                if (!downmixException.equals("") && brandModelDeviceLowercase.contains(downmixException)) {
                    shouldDownmixForSpeakerphoneFlipExceptions = !shouldDownmixForSpeakerphone;
                    Log.i(TAG, "Setting 'com.lanrodex.sdk.downmix_speakerphone_enabled' to " + shouldDownmixForSpeakerphoneFlipExceptions + " for this device.");
                    androidsdk.vxa_set_downmix_for_speakerphone_enabled(shouldDownmixForSpeakerphoneFlipExceptions);
                    return;
                }
            }
            Log.i(TAG, "Setting 'com.lanrodex.sdk.downmix_speakerphone_enabled' to " + shouldDownmixForSpeakerphone + " for this device.");
            // No entry matched, so the plain true/false value is sent.
            androidsdk.vxa_set_downmix_for_speakerphone_enabled(shouldDownmixForSpeakerphone);
    }

    /**
     * shutdownNow drops the pending seven-second task; nulling the field makes repeat calls no-ops
     * and lets setCommunicationDevice create a new executor.
     */
    public void cancelCommunicationDeviceWatchdog() {
        if (mHandleCommunicationDeviceWatchdogExecutor == null) {
            return;
        }
        Log.i(TAG, "Cancel the communication device watchdog.");
        mHandleCommunicationDeviceWatchdogExecutor.shutdownNow();
        mHandleCommunicationDeviceWatchdogExecutor = null;
    }

    /**
     * Synchronised because the route-scan thread, the permission timer thread and the
     * communication-device executors can call it at once. The lock keeps the permission flag, the
     * SCO manager and each native notification in step.
     */
    synchronized void checkAudioRouteAndApplyChanges() {
        List<VxaRenderRoute> productSupportedRenderRoutes = new ArrayList<>();
        // Stored so the permission timer can tell when the result changes.
        mIsBTPermissionGranted = hasBluetoothPermission();
        updateBluetoothState(mIsBTPermissionGranted);
        AudioDeviceInfo[] audioDevices = mAudioManager
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        // One entry is added per device, so two devices that map to the same route produce two
        // entries.
        for (AudioDeviceInfo audioDeviceInfo : audioDevices) {
            VxaRenderRoute vxaRenderRoute = getVxaRenderRoute(audioDeviceInfo);
            if (vxaRenderRoute != VxaRenderRoute.Unknown) {
                // Example: outputs speaker, A2DP and SCO with no permission give [Speakerphone,
                // BluetoothA2DP]; SCO and BLE routes are dropped.
                if (!mIsBTPermissionGranted && isRouteBluetooth(vxaRenderRoute)) {
                    if (vxaRenderRoute == VxaRenderRoute.BluetoothA2DP) {
                        productSupportedRenderRoutes.add(vxaRenderRoute);
                    }
                } else {
                    productSupportedRenderRoutes.add(vxaRenderRoute);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+, add BLE headsets found among the available communication devices.
            List<AudioDeviceInfo> communicationDevices = mAudioManager.getAvailableCommunicationDevices();
            for (AudioDeviceInfo audioDeviceInfo : communicationDevices) {
                if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                    // Added whatever the permission state, and alongside any BLEHeadphone entry
                    // that the outputs loop added for the same kind of device.
                    productSupportedRenderRoutes.add(VxaRenderRoute.BLEHeadset);
                }
            }
        }
        // A native array is sized to the list, filled index by index, and passed with the same
        // count.
        SWIGTYPE_p_VxaRenderRoute vxaRenderRoutes = androidsdk.new_vxaRenderRouteArray(productSupportedRenderRoutes.size());
        for (int i = 0; i < productSupportedRenderRoutes.size(); i++) {
            androidsdk.vxaRenderRouteArray_setitem(vxaRenderRoutes, i, productSupportedRenderRoutes.get(i));
        }
        androidsdk.vxa_notify_audio_route_changed(vxaRenderRoutes, productSupportedRenderRoutes.size());
    }

    @TargetApi(31)
    public void clearCommunicationDevice() {
        mAudioManager.clearCommunicationDevice();
    }

    // SCO is only managed here below API 31
    public boolean connectBluetoothSCO(){
        // True only below API 31, with a SCO manager present (permission granted), and when start
        // reports STARTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
            mBluetoothScoManager != null &&
            mBluetoothScoManager.startBluetoothSco() == BluetoothScoManager.State.STARTED){
            return true;
        }
        return false;
    }

    // SCO is only managed here below API 31
    public void disconnectBluetoothSCO(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && mBluetoothScoManager != null) {
            mBluetoothScoManager.stopBluetoothSco();
        }
    }

    @TargetApi(31)
    public VxaRenderRoute getCommunicationDevice() {
        // A null device from AudioManager is reported as Unknown instead of being mapped.
        AudioDeviceInfo device = mAudioManager.getCommunicationDevice();
        return device == null ? VxaRenderRoute.Unknown : getVxaRenderRoute(device);
    }

    /**
     * Lifecycle callbacks are enabled on every call, even when the listener already exists.
     */
    public void registerAudioInterruptionListener() {
        LanrodexActivityLifecycleCallbacks.getInstance().setEnabled(true);
        if (mCallsAudioInterruptionListener != null) {
            return;
        }
        // Created once and handed the current SCO manager; updateBluetoothState keeps that manager
        // up to date afterwards.
        mCallsAudioInterruptionListener = new CallsAudioInterruptionListener(mAudioManager);
        if (mBluetoothScoManager != null) {
            mCallsAudioInterruptionListener.setBluetoothScoManager(mBluetoothScoManager);
        }
        mCallsAudioInterruptionListener.registerAudioInterruptionListener(mContext);
    }

    public void registerAudioRouteChangeListeners() {
        if (mVxaAudioChangeBroadcastReceiver != null || mVxaAudioDeviceCallback != null) {
            return;
        }

        mVxaAudioRecordingCallback = new VxaAudioRecordingCallback();
        // A null handler means AudioManager delivers these callbacks on the main looper.
        mAudioManager.registerAudioRecordingCallback(mVxaAudioRecordingCallback, null);
        mVxaAudioDeviceCallback = new VxaAudioDeviceCallback(this);
        mAudioManager.registerAudioDeviceCallback(mVxaAudioDeviceCallback, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (mBluetoothPermissionTimer == null) {
                // First check after 1 s, then every 5 s; it rescans only when the permission
                // result differs from the one stored by the last scan.
                mBluetoothPermissionTimer = new Timer(true);
                // set up a future check to see if BT permission has been granted
                mBluetoothPermissionTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (mIsBTPermissionGranted != hasBluetoothPermission()){
                            checkAudioRouteAndApplyChanges();
                        }
                    }
                }, 1000, 5000);
            }
        }

        class CheckAudioRouteAndApplyChangesRunnable implements Runnable {
            @Override
            public void run() {
            	// Resetting first gives the new registration a full retry budget before the first
            	// scan.
            	resetNumberOfCommunicationDeviceRetries();
                checkAudioRouteAndApplyChanges();
            }
        }
        // The initial scan runs on its own thread, so it can overlap the listener registration
        // below; the synchronised scan method serialises it with other callers.
        Thread checkAudioRouteAndApplyChangesThread = new Thread(new CheckAudioRouteAndApplyChangesRunnable());
        checkAudioRouteAndApplyChangesThread.start();
        registerOnCommunicationDeviceChangedListener();
    }

    void resetNumberOfCommunicationDeviceRetries() {
        mNumberOfCommunicationDeviceRetries = 0;
    }

    /**
     * Normal maps to MODE_NORMAL and Voice to MODE_IN_COMMUNICATION. Any other value is logged and
     * changes neither the interruption listener nor the mode.
     */
    public void setAudioManagerMode(VxaAudioProcessingMode mode) {
        int vxaAudioManagerMode;
        if (VxaAudioProcessingMode.Normal.equals(mode)) {
            vxaAudioManagerMode = AudioManager.MODE_NORMAL;
        } else if (VxaAudioProcessingMode.Voice.equals(mode)) {
            vxaAudioManagerMode = AudioManager.MODE_IN_COMMUNICATION;
        } else {
            Log.e(TAG, "Unknown VxaAudioProcessingMode enum value.");
            return;
        }

        // The intended mode is recorded even when the current mode already matches, so the
        // interruption listener has it.
        if (mCallsAudioInterruptionListener != null) {
            mCallsAudioInterruptionListener.setIntendedAudioMode(vxaAudioManagerMode);
        }

        // setMode is only called when the mode would change.
        if (mAudioManager.getMode() != vxaAudioManagerMode) {
            mAudioManager.setMode(vxaAudioManagerMode);
        }
    }


    @TargetApi(31)
    public boolean setCommunicationDevice(VxaRenderRoute vxaRoute) {
        if (vxaRoute == VxaRenderRoute.Unknown) {
           return false;
        }

        // Any earlier request's watchdog is stopped so its check cannot judge this new request.
        cancelCommunicationDeviceWatchdog();
        int audioDeviceInfoType = getAudioDeviceInfoType(vxaRoute);
        AudioDeviceInfo currentDevice = mAudioManager.getCommunicationDevice();
        if (currentDevice == null || (audioDeviceInfoType != currentDevice.getType())) {
            mShouldUpdateCommunicationDevice = true;
        }

        AudioDeviceInfo audioDeviceInfo = null;
        // Takes the first available device of the requested type; none leaves audioDeviceInfo null
        // and success false.
        for (AudioDeviceInfo device : mAudioManager.getAvailableCommunicationDevices()) {
            if (device.getType() == audioDeviceInfoType) {
                audioDeviceInfo = device;
                break;
            }
        }
        boolean success = false;
        if (audioDeviceInfo != null) {
            success = mAudioManager.setCommunicationDevice(audioDeviceInfo);
            // On failure the device is cleared, so routing falls back to the platform default.
            if (!success) {
                mAudioManager.clearCommunicationDevice();
                Log.e(TAG, "Unable to set any communication device");
            } else if (audioDeviceInfo.getType() != mAudioManager.getCommunicationDevice().getType()) {
                mHandleCommunicationDeviceWatchdogExecutor = Executors.newSingleThreadScheduledExecutor();
                try {
                    Runnable task = new Runnable() {
                        public void run() {
                            // Passing false means an earpiece report from the watchdog still
                            // counts as a mismatch.
                            checkIntendedCommunicationDevice(mAudioManager.getCommunicationDevice().getType(), false);
                        }
                    };
                    int timeLimitSeconds = 7;
                    mHandleCommunicationDeviceWatchdogExecutor.schedule(task, timeLimitSeconds, TimeUnit.SECONDS);
                    Log.i(TAG, "Communication device watchdog executor schedule to run in " + timeLimitSeconds + "s.");
                } catch (RejectedExecutionException exception) {
                    mHandleCommunicationDeviceWatchdogExecutor = null;
                    Log.e(TAG, "Unable to schedule a task to handle communication device changed.", exception);
                }
            }
        }
        // Recorded whether or not setting succeeded; 0 marks that no matching device was
        // available.
        mIntendedCommunicationDevice = audioDeviceInfo == null ? 0 : audioDeviceInfo.getType();
        Log.i(TAG, "Communication audio device is " + (audioDeviceInfo == null ? "null" : "not null")
            + ", intended communication device type is " + mIntendedCommunicationDevice);
        return success;
    }

    /**
     * Must precede every other call. It also detects the permission, creates the SCO manager when
     * granted and applies the downmix configuration, all again on each call.
     */
    void setContext(Context context) {
        mContext = context;
        mAudioManager =
            (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mIsBTPermissionGranted = hasBluetoothPermission();
        if(mIsBTPermissionGranted){
            mBluetoothScoManager = new BluetoothScoManager(mContext);
        }
        applyDownmixForSpeakerphoneConfig();
    }

    /**
     * On API 31+ the argument is ignored: the intended state comes from whether the current
     * communication device is the built-in speaker, and routing is not changed here.
     */
    public void setSpeakerphoneEnabled(boolean on) {
        if (mCallsAudioInterruptionListener != null) {
            boolean intendedSpeakerphoneState =
                (Build.VERSION.SDK_INT < 31 && on) || (Build.VERSION.SDK_INT >= 31 &&
                mAudioManager.getCommunicationDevice() != null &&
                mAudioManager.getCommunicationDevice().getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            mCallsAudioInterruptionListener.setIntendedSpeakerphoneState(intendedSpeakerphoneState);
        }
        // The legacy speakerphone switch is only touched below API 31, and only when its state
        // would change.
        if (Build.VERSION.SDK_INT < 31 && mAudioManager.isSpeakerphoneOn() != on) {
            mAudioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * Lifecycle callbacks are disabled on every call, even when no listener is registered.
     */
    public void unregisterAudioInterruptionListener() {
        LanrodexActivityLifecycleCallbacks.getInstance().setEnabled(false);
        if (mCallsAudioInterruptionListener == null) {
            return;
        }
        mCallsAudioInterruptionListener.unregisterAudioInterruptionListener(mContext);
        mCallsAudioInterruptionListener = null;
    }

    /**
     * Returns early when nothing is registered. Otherwise it stops the permission timer, removes
     * the AudioManager callbacks and tears down the communication-device listener and watchdog.
     */
    public void unregisterAudioRouteChangeListeners() {
        if (mVxaAudioChangeBroadcastReceiver == null && mVxaAudioDeviceCallback == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (mBluetoothPermissionTimer != null){
                mBluetoothPermissionTimer.cancel();
                mBluetoothPermissionTimer = null;
            }
        }
        if (mVxaAudioRecordingCallback != null) {
            mAudioManager.unregisterAudioRecordingCallback(mVxaAudioRecordingCallback);
            mVxaAudioRecordingCallback = null;
        }
        // Nulling the callback lets registerAudioRouteChangeListeners run again later.
        mAudioManager.unregisterAudioDeviceCallback(mVxaAudioDeviceCallback);
        mVxaAudioDeviceCallback = null;
        unregisterOnCommunicationDeviceChangedListener();
    }

    /**
     * Private so that getInstance is the only way to obtain the instance.
     */
    private AudioChangeListener() {}

    /**
     * Holder idiom: its static field is initialised when getInstance first touches this class.
     */
    private static final class AudioChangeListenerHolder {
            private static final AudioChangeListener sInstance = new AudioChangeListener();
    }
}
