package storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.campaign.CampaignGroup;

import games.my.mrgs.MRGSLog;

import org.json.JSONObject;

/**
 * Keeps the showcase's last campaign group with its load time, and the copy of each group last
 * shown, as JSON in the preferences "mrgs.showcase.content".
 */
public class ContentStorage {
    private final Context context;
    private SharedPreferences prefs;

    public ContentStorage(Context context) {
        this.context = context;
    }

    public void init() {
        prefs = context.getSharedPreferences("mrgs.showcase.content", Context.MODE_PRIVATE);
    }

    public CampaignGroup getLastContent() {
        return parse(prefs.getString("content", null));
    }

    public void saveContent(CampaignGroup content) {
        prefs.edit().putString("content", content.getJson().toString())
                .putLong("content_time", System.currentTimeMillis()).apply();
    }

    public void saveShownContent(CampaignGroup content) {
        if (content != null) {
            prefs.edit().putString("shown_" + content.getId(), content.getJson().toString()).apply();
        }
    }

    public CampaignGroup getShownContent(String id) {
        return parse(prefs.getString("shown_" + id, null));
    }

    public void clearShownContent() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("shown_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public long getLastLoadTime() {
        return prefs.getLong("content_time", 0);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    private static CampaignGroup parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new CampaignGroup(new JSONObject(json));
        } catch (Exception e) {
            MRGSLog.error("ContentStorage couldn't read stored content", e);
            return null;
        }
    }
}
