package games.my.mrgs.showcase.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.tornerio.config.ConfigProvider;
import app.tornerio.config.MRGSConfig;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModule;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.ActivityLifecycleListener;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.Module;
import games.my.mrgs.showcase.MRGSShowcase;

import org.json.JSONObject;

import java.util.Map;

/**
 * Showcase module: answers to the ShowcaseContent action go to the showcase, and so do config
 * changes (the title logo). The showcase loads its content, or restores it when it is fresh, each
 * time the app comes to the foreground.
 */
class MRGSShowcaseModule implements Module, ActivityLifecycleListener, ConfigProvider.ConfigListener, MRGSTransferManager.UploadCallback {
    private MRGSShowcaseImpl showcase;

    @Override
    public String getName() {
        return MRGSModules.SHOWCASE.moduleName;
    }

    @Override
    public String getVersionString() {
        return "6.22.1:11416";
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModule>, MRGSModule> modules, @NonNull Map<String, JSONObject> settings) {
        showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
        ((MRGServiceImpl) service).addUploadListener("ShowcaseContent", this);
        MRGSConfig config = ConfigProvider.getInstance().getConfig();
        if (config != null) {
            showcase.onConfigChanged(config);
        }
        return true;
    }

    @Override
    public void onAppStart(Activity activity) {
        showcase.startLoading(false);
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onConfigChanged(MRGSConfig config) {
        showcase.onConfigChanged(config);
    }

    @Override
    public void uploadFinished(String result, MRGSMap params) {
        try {
            JSONObject answer = new JSONObject(result);
            JSONObject response = answer.optJSONObject("response");
            if (response != null) {
                showcase.processResponse(response);
            } else {
                showcase.onRequestFailure(params, answer.optString("errorText", "no content"), null);
            }
        } catch (Exception e) {
            showcase.onRequestFailure(params, "invalid answer: " + result, null);
        }
    }

    @Override
    public void uploadFailed(MRGSMap params, String error, MRGSMap allData) {
        showcase.onRequestFailure(params, error, allData);
    }
}
