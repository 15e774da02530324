package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Reports to the server a campaign that was shown, or whose show was cut off by a crash.
 */
final class CampaignStore {
    private CampaignStore() {
    }

    static void reportShown(String campaignId) {
        report("shown", campaignId);
    }

    static void reportCrashed(String campaignId) {
        report("crashed", campaignId);
    }

    private static void report(String event, String campaignId) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "iuas_campaign_event"));
        request.put("POST", new MRGSMap("event", event).addObject("campaign_id", campaignId));
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.send(request);
    }
}
