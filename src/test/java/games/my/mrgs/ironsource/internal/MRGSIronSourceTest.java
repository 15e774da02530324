package games.my.mrgs.ironsource.internal;

import app.tornerio.config.IronSourceConfig;

import backend.MrgsBackend;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.ironsource.MRGSIronSource;
import games.my.mrgs.tracker.MRGSTracker;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MRGSIronSourceTest extends MrgsTestBase {

    private boolean sent(int mark, String endpoint, String text) {
        for (MrgsBackend.Received request : since(mark, endpoint)) {
            if (request.status == 200 && request.body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private void flushUntil(int mark, String endpoint, String text) throws Exception {
        await(endpoint + " with " + text, () -> {
            MRGSTracker.flush();
            return sent(mark, endpoint, text);
        });
    }

    /** Job 2: the game's listener is wrapped; failures, Unity callbacks and impressions reach the tracker. */
    @Test
    public void adEventsAndImpressionsReachTheTrackerThroughTheBridge() throws Exception {
        MRGSIronSourceImpl ironSource = (MRGSIronSourceImpl) MRGSIronSource.getInstance();
        ironSource.updateRevenueConfig(IronSourceConfig.parse(new JSONObject("{\"errorLoggingEnabled\":1,"
                + "\"segments\":[{\"name\":\"low\",\"minRevenue\":0,\"maxRevenue\":1}]}")));
        String instance = "inst" + System.nanoTime();
        JSONObject impression = new JSONObject().put("adUnit", "interstitial").put("adNetwork", "unityads")
                .put("instanceId", instance).put("revenue", 0.004).put("lifetimeRevenue", 0.5).put("country", "DE");
        List<String> heard = new CopyOnWriteArrayList<>();
        LevelPlayInterstitialListener game = new LevelPlayInterstitialListener() {
            public void onAdReady(AdInfo adInfo) { heard.add("ready"); }
            public void onAdLoadFailed(IronSourceError error) { heard.add("loadFailed"); }
            public void onAdOpened(AdInfo adInfo) { heard.add("opened"); }
            public void onAdShowSucceeded(AdInfo adInfo) { heard.add("shown"); }
            public void onAdShowFailed(IronSourceError error, AdInfo adInfo) { heard.add("showFailed " + error.getErrorCode()); }
            public void onAdClicked(AdInfo adInfo) { heard.add("clicked"); }
            public void onAdClosed(AdInfo adInfo) { heard.add("closed"); }
        };
        int mark = backend.received.size();

        // As the SDK calls the listener that MRGSIronSource.setLevelPlayInterstitialListener wraps.
        InterstitialListenerAdapter wrapped = new InterstitialListenerAdapter(game);
        wrapped.onAdReady(new AdInfo(new ImpressionData(impression)));
        wrapped.onAdShowFailed(new IronSourceError(509, "no fill"), new AdInfo(new ImpressionData(impression)));
        assertEquals("[ready, showFailed 509]", heard.toString());
        flushUntil(mark, "event/ironsourceError", instance);

        // The Unity plugin's callbacks.
        IronSourceUtils.onAdShowFailed(1037, impression.put("instanceId", instance + "u").toString());
        flushUntil(mark, "event/ironsourceError", instance + "u");
        assertTrue(sent(mark, "event/ironsourceError", "1037"));

        ironSource.onImpressionSuccess(new ImpressionData(impression.put("instanceId", instance + "i")));
        flushUntil(mark, "event/adRevenue", instance + "i");
        assertEquals("low", IronSourceUtils.findRevenueTier(1.0, ironSource.getRevenueConfig().getSegments()).name);
    }
}
