package tracking;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

import requests.ShowcaseRequests;

/**
 * Reports the end of a showcase show.
 */
public final class ShowTracker {
    private ShowTracker() {
    }

    public static void onShowFinished(String contentId) {
        MRGSTransferManager.send(ShowcaseRequests.event("show_finished", new MRGSMap("roller_id", contentId)));
    }
}
