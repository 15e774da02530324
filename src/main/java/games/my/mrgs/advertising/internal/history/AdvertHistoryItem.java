/*
 * Holds one advert view record: the campaign id, its type, and the view time. It converts to and
 * from an MRGSMap under the keys campaign_id, campaign_type and view_time. fromMap fills in
 * defaults for missing entries, so a round trip through toMap and fromMap keeps every field.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

public class AdvertHistoryItem {

    @NonNull
    final String campaignId;

    @NonNull
    final CampaignType campaignType;

    final int viewTime;

    private AdvertHistoryItem(@NonNull String campaignId, @NonNull CampaignType campaignType, int viewTime) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.viewTime = viewTime;
    }

    public static AdvertHistoryItem create(@NonNull String campaignId, @NonNull CampaignType campaignType, int viewTime) {
        return new AdvertHistoryItem(campaignId, campaignType, viewTime);
    }

    @NonNull
    public static AdvertHistoryItem fromMap(@NonNull MRGSMap map) {
        // A missing id becomes "-1" and a missing view_time becomes 0. A value stored under
        // another type makes the cast throw.
        String campaignId = (String) map.get("campaign_id", "-1");
        int viewTime = (int) map.get("view_time", 0);

        // Matching is exact and case-sensitive, so "VIDEO" gives VIDEO, while "video", "" or an
        // unknown name stays STATIC.
        CampaignType campaignType = CampaignType.STATIC;
        String campaignTypeStr = (String) map.get("campaign_type", "");
        for (CampaignType type : CampaignType.values()) {
            if (type.name().equals(campaignTypeStr)) {
                campaignType = type;
                break;
            }
        }

        return create(campaignId, campaignType, viewTime);
    }

    @NonNull
    public MRGSMap toMap() {
        MRGSMap map = new MRGSMap();
        map.put("campaign_id", this.campaignId);
        // The type is stored by its enum name, which is the form fromMap compares against.
        map.put("campaign_type", this.campaignType.name());
        map.put("view_time", this.viewTime);
        return map;
    }

    @Keep
    public enum CampaignType {
        STATIC, ROLLER, VIDEO
    }
}
