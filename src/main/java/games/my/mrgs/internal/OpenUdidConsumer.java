/*
 * Receives the OpenUDID and caches it on MRGSDeviceImpl before passing it to the caller's
 * callback. Later getOpenUDID calls then answer from the cache.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.utils.optional.Consumer;

class OpenUdidConsumer implements Consumer {
    final MRGSDeviceImpl device;
    final MRGSDevice.CallbackOpenUDID callback;

    OpenUdidConsumer(MRGSDeviceImpl device, MRGSDevice.CallbackOpenUDID callback) {
        this.device = device;
        this.callback = callback;
    }

    public void onOpenUdidReceived(String openUdid) {
        this.device.openUDID = openUdid;
        this.callback.result(openUdid);
    }

    @Override
    public void accept(Object o) {
        // Casts the value to String, so any other type throws ClassCastException.
        this.onOpenUdidReceived((String) o);
    }
}
