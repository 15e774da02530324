package tracking;

import android.content.Context;

import app.campaign.Campaign;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.showcase.internal.history.HistoryManager;

import requests.ShowcaseRequests;

/**
 * Reports a campaign's impressions and clicks in the showcase; an impression also enters the
 * campaign into the show history.
 */
public class CampaignTracker {
    private final Campaign campaign;

    public CampaignTracker(Campaign campaign) {
        this.campaign = campaign;
    }

    public void trackShow(Context context, String groupId) {
        HistoryManager.getInstance().markStatic(campaign);
        MRGSMap post = campaignMap();
        post.put("roller_id", groupId);
        MRGSTransferManager.send(ShowcaseRequests.event("show", post));
    }

    public void trackClick(Context context) {
        MRGSTransferManager.send(ShowcaseRequests.event("click", campaignMap()));
    }

    private MRGSMap campaignMap() {
        return new MRGSMap("campaign_id", campaign.getId()).addObject("recipient_id", campaign.getRecipientId());
    }
}
