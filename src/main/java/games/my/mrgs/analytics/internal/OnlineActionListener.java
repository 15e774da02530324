/*
 * Adapter that collapses both upload outcomes into one onOnline callback. The overrides are final,
 * so subclasses cannot treat success and failure differently.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

abstract class OnlineActionListener implements MRGSTransferManager.UploadCallback {
    public abstract void onOnline();

    @Override
    public final void uploadFinished(String action, MRGSMap result) {
        onOnline();
    }

    @Override
    public final void uploadFailed(MRGSMap params, String tag, MRGSMap result) {
        onOnline();
    }
}
