package games.my.mrgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Receives the install referrer ("utm_source=...&utm_campaign=...") and keeps its parameters until
 * a Tracking request carrying them is answered OK. After removal only the "_mrgs_removed" marker
 * stays, so the same referrer is not sent twice.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {
    private static final String KEY = "MRGSReferralParams";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse("?" + referrer);
        Map<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        storeParams(params);
    }

    /**
     * The source found in the vendor app counts as the referrer's utm_source.
     */
    public static void onVendorReceive(Context context, String source) {
        Map<String, String> params = new HashMap<>();
        params.put("utm_source", source);
        storeParams(params);
    }

    public static synchronized Map<String, String> retrieveReferralParams() {
        Map<String, String> params = new HashMap<>();
        String stored = MRGSUtils.getString(KEY, null);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                MRGSLog.error("MRGSBroadcastReceiver couldn't read referral params", e);
            }
        }
        return params;
    }

    public static synchronized void removeReferralParams() {
        Map<String, String> params = new HashMap<>();
        params.put("_mrgs_removed", "1");
        MRGSUtils.putString(KEY, new JSONObject(params).toString());
    }

    private static synchronized void storeParams(Map<String, String> received) {
        Map<String, String> params = retrieveReferralParams();
        params.putAll(received);
        MRGSUtils.putString(KEY, new JSONObject(params).toString());
    }
}
