package tracking;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

import requests.ShowcaseRequests;

/**
 * Reports a campaign whose store link no app on the device could open.
 */
public final class LinkErrorReporter {
    private LinkErrorReporter() {
    }

    public static void report(String campaignId) {
        MRGSTransferManager.send(ShowcaseRequests.event("link_error", new MRGSMap("campaign_id", campaignId)));
    }
}
