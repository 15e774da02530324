package games.my.mrgs.advertising.internal;

import android.content.Context;

import games.my.mrgs.tracker.MRGSTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes the ad revenue and tag templates that the app reports on to the tracker.
 */
final class AdvertAnalytics {
    private static final AdvertAnalytics instance = new AdvertAnalytics();
    private Context context;

    static AdvertAnalytics getInstance() {
        return instance;
    }

    void init(Context context) {
        this.context = context;
    }

    void trackTagTemplate(String tagTemplate) {
        Map<String, Object> params = new HashMap<>();
        params.put("tag_template", tagTemplate);
        MRGSTracker.trackEvent("advertising_tag_template", params);
    }

    void trackRevenue(double revenue, String currency, String adNetwork) {
        Map<String, Object> params = new HashMap<>();
        params.put("revenue", revenue);
        params.put("currency", currency);
        params.put("ad_network", adNetwork);
        MRGSTracker.trackEvent("advertising_revenue", params);
    }
}
