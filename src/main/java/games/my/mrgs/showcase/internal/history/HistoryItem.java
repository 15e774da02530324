/*
 * Holds one viewed-campaign record (an id, a STATIC or ROLLER type and a view time) and converts
 * it to and from an MRGSMap. fromMap and toMap use the same three keys, so a saved record reads
 * back with the same values.
 */
package games.my.mrgs.showcase.internal.history;

import androidx.annotation.Keep;

import games.my.mrgs.MRGSMap;

public class HistoryItem {
    final String id;
    final CampaignType type;
    final int viewTime;

    @Keep
    public enum CampaignType {
        STATIC,
        ROLLER
    }

    private HistoryItem(String id, CampaignType type, int viewTime) {
        this.id = id;
        this.type = type;
        this.viewTime = viewTime;
    }

    public static HistoryItem create(String id, CampaignType type, int viewTime) {
        return new HistoryItem(id, type, viewTime);
    }

    /**
     * Missing keys fall back to id "-1" and view time 0. An absent or unknown campaign_type string
     * matches no enum name, so the type stays STATIC.
     */
    public static HistoryItem fromMap(MRGSMap map) {
        String id = map.get("campaign_id", "-1");
        int viewTime = map.get("view_time", Integer.valueOf(0));
        CampaignType type = CampaignType.STATIC;
        String typeString = map.get("campaign_type", "");
        for (CampaignType clientType : CampaignType.values()) {
            if (clientType.name().equals(typeString)) {
                type = clientType;
                break;
            }
        }
        return create(id, type, viewTime);
    }

    public MRGSMap toMap() {
        MRGSMap map = new MRGSMap();
        map.put("campaign_id", id);
        map.put("campaign_type", type.name());
        map.put("view_time", viewTime);
        return map;
    }
}
