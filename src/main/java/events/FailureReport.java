package events;

import app.campaign.Campaign;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

import requests.ShowcaseRequests;

/**
 * Reports a campaign dropped from the showcase because its files failed.
 */
public class FailureReport {
    private final Campaign campaign;

    public FailureReport(Campaign campaign) {
        this.campaign = campaign;
    }

    public void report(String reason) {
        MRGSMap post = new MRGSMap("campaign_id", campaign.getId()).addObject("reason", reason);
        MRGSTransferManager.send(ShowcaseRequests.event("failure", post));
    }
}
