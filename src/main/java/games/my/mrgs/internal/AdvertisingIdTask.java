/*
 * Fetches the advertising ID on a background thread and stores it on the shared MRGSDeviceImpl. It
 * then posts the outcome to the main thread through SuccessNotifier, ClassNotFoundNotifier or
 * FailureNotifier.
 */
package games.my.mrgs.internal;

import android.util.Log;

import app.advertising.AdvertisingIdHolder;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.identifier.AdvertisingIdentifierSource;
import storage.ExecutorUtils;

class AdvertisingIdTask implements Runnable {
    final MRGSDeviceImpl device;
    final MRGSDevice.AdvertisingIdCallback callback;

    AdvertisingIdTask(MRGSDeviceImpl device, MRGSDevice.AdvertisingIdCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            AdvertisingIdentifierSource source = AdvertisingIdHolder.getInstance();
            // If the source returns a null info object, this line throws and the failure is
            // reported through FailureNotifier.
            this.device.advertisingId = source.getAdvertisingInfo(this.device.getAppContext()).getId();
            // The flag becomes true only for a non-null ID, so after a null result
            // retrieveGoogleAdvertisingId fetches again next time.
            this.device.advertisingIdSet = this.device.advertisingId != null;
            ExecutorUtils.runOnMainThread(new SuccessNotifier(this));
        } catch (NoClassDefFoundError e) {
            // This branch exists because NoClassDefFoundError is an Error, and the Exception
            // branch below would not catch it.
            Log.v("MRGSDevice", "retrieveGoogleAdvertisingId failed, Google Play Services not found! Could not retrieve Advertising ID: " + e.getMessage());
            ExecutorUtils.runOnMainThread(new ClassNotFoundNotifier(this, e));
        } catch (Exception e) {
            Log.v("MRGSDevice", "retrieveGoogleAdvertisingId, fail to retrieve Advertising ID: " + e.getMessage());
            ExecutorUtils.runOnMainThread(new FailureNotifier(this, e));
        }
    }
}
