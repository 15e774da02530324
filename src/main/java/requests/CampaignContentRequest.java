package requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.history.HistorySnapshot;

/**
 * Asks for the campaign group of one campaign (action ShowcaseContent with campaign_id).
 */
public final class CampaignContentRequest {
    private CampaignContentRequest() {
    }

    public static MRGSMap create(int campaignId, HistorySnapshot history) {
        MRGSMap request = ContentRequest.create(null, history);
        ((MRGSMap) request.get("POST")).put("campaign_id", campaignId);
        return request;
    }
}
