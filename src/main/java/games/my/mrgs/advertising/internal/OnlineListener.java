package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Runs the action each time an upload of the watched action succeeds: the device is online.
 */
class OnlineListener implements MRGSTransferManager.UploadCallback {
    private final Consumer<String> action;

    OnlineListener(Consumer<String> action) {
        this.action = action;
    }

    @Override
    public void uploadFinished(String result, MRGSMap params) {
        action.accept(result);
    }

    @Override
    public void uploadFailed(MRGSMap params, String error, MRGSMap allData) {
    }
}
