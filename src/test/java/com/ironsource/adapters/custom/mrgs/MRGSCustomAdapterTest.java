package com.ironsource.adapters.custom.mrgs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.PlayableAdsActivity;
import games.my.mrgs.internal.MrgsTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MRGSCustomAdapterTest extends MrgsTestBase {

    /** Records the callbacks as LevelPlay's listeners receive them. */
    private static final class Recorder implements NetworkInitializationListener, InterstitialAdListener, RewardedVideoAdListener {
        final List<String> heard = new CopyOnWriteArrayList<>();
        public void onInitSuccess() { heard.add("initSuccess"); }
        public void onInitFailed(int code, String message) { heard.add("initFailed " + code); }
        public void onAdLoadSuccess() { heard.add("loaded"); }
        public void onAdLoadFailed(AdapterErrorType type, int code, String message) { heard.add("loadFailed " + code); }
        public void onAdOpened() { heard.add("opened"); }
        public void onAdClicked() { heard.add("clicked"); }
        public void onAdClosed() { heard.add("closed"); }
        public void onAdShowFailed(int code, String message) { heard.add("showFailed"); }
        public void onAdShowSuccess() { heard.add("shown"); }
        public void onAdVisible() { heard.add("visible"); }
        public void onAdStarted() { heard.add("started"); }
        public void onAdEnded() { heard.add("ended"); }
        public void onAdRewarded() { heard.add("rewarded"); }
    }

    /**
     * Job 3: LevelPlay makes the "mrgs" network from its settings and calls init, loadAd,
     * isAdAvailable and showAd; the adverts load their campaigns from the back end with the
     * waterfall's keys, and the rewarded one reports the reward and the close.
     */
    @Test
    public void mrgsNetworkLoadsAndShowsThroughTheAdvertisingModule() throws Exception {
        JSONObject advert = backend.showcase.addAdvert("501", 0x7cb342, true, backend.host());
        try {
            loadAndShow();
        } finally {
            backend.showcase.removeAdvert(advert);
        }
    }

    private void loadAndShow() throws Exception {
        String instance = "inst" + System.nanoTime();
        JSONObject appSettings = new JSONObject().put("customNetwork", "mrgs")
                .put("customNetworkPackage", "com.ironsource.adapters.custom.mrgs")
                .put("customNetworkAdapterName", "MRGSCustomAdapter")
                .put("mrgs", MrgsHost.APP_ID + ":" + MrgsHost.SECRET);
        JSONObject unit = new JSONObject().put("mrgs", instance);
        NetworkSettings settings = new NetworkSettings("MRGS", "mrgs", "", "", appSettings, unit, unit, null, null);
        Activity activity = foreground().get();
        AdData adData = new AdData(null, Collections.emptyMap(), Collections.singletonMap("adUnit", "rewarded"));

        MRGSCustomRewardedVideo rewarded = new MRGSCustomRewardedVideo(settings);
        MRGSCustomInterstitial interstitial = new MRGSCustomInterstitial(settings);
        MRGSCustomAdapter network = rewarded.getNetworkAdapter();
        assertSame(network, interstitial.getNetworkAdapter());
        Recorder init = new Recorder();
        network.init(adData, app, init);
        assertEquals("[initSuccess]", init.heard.toString());
        assertTrue(MRGService.getInstance().isInitialized());

        int mark = backend.received.size();
        Recorder video = new Recorder();
        assertFalse(rewarded.isAdAvailable(adData));
        rewarded.loadAd(adData, activity, video);
        // One campaign's files download once: the second advert finds them in the cache.
        await("rewarded loaded", () -> video.heard.contains("loaded"));
        Recorder banner = new Recorder();
        interstitial.loadAd(adData, activity, banner);
        await("both loaded", () -> video.heard.contains("loaded") && banner.heard.contains("loaded"));
        assertTrue(rewarded.isAdAvailable(adData));
        assertTrue(interstitial.isAdAvailable(adData));
        String body = since(mark, "iuas_check_campaign").get(0).body;
        assertTrue(body, body.contains(instance) && body.contains("isrcWaterfallId") && body.contains("rewarded"));

        rewarded.showAd(adData, video);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayableAdsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayableAdsActivity> screen = Robolectric.buildActivity(PlayableAdsActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        button((ViewGroup) dialog.getWindow().getDecorView()).performClick();
        await("video closed", () -> video.heard.contains("closed"));
        assertEquals("[loaded, opened, rewarded, closed]", video.heard.toString());
        assertFalse(rewarded.isAdAvailable(adData));
        screen.pause().stop().destroy();
    }
}
