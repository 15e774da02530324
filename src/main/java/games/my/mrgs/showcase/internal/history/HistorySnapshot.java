/*
 * Wraps a non-empty list of history items and renders it as a map with two lists: campaigns for
 * static items and rollers for roller items. Each entry carries its id and view time.
 */
package games.my.mrgs.showcase.internal.history;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistorySnapshot {

    private List items;

    private HistorySnapshot(List items) {
        this.items = items;
    }

    public static HistorySnapshot fromItems(List items) {
        // An empty list yields null rather than a snapshot, so callers must check for null.
        if (items.isEmpty())
            return null;
        return new HistorySnapshot(items);
    }

    public MRGSMap toMap() {
        List campaigns = new ArrayList();
        List rollers = new ArrayList();

        for (HistoryItem item : (List<HistoryItem>) items) {
            MRGSMap object = new MRGSMap();
            if (item.type != HistoryItem.CampaignType.ROLLER) {
                object.put("campaign_id", item.id);
                // Only non-roller entries get a type key, in lowercase (for example "static").
                // Roller entries use roller_id and carry no type.
                object.put("campaign_type", item.type.name().toLowerCase(Locale.ROOT));
                object.put("view_time", item.viewTime);
                campaigns.add(object);
            } else {
                object.put("roller_id", item.id);
                object.put("view_time", item.viewTime);
                rollers.add(object);
            }
        }

        MRGSMap result = new MRGSMap();
        result.put("campaigns", campaigns);
        result.put("rollers", rollers);

        return result;
    }
}
