package com.braviria;

import static com.braviria.BraviriaTest.adUnit;
import static com.braviria.BraviriaTest.await;
import static com.braviria.BraviriaTest.heard;
import static com.braviria.BraviriaTest.play;
import static com.braviria.BraviriaTest.recorder;
import static com.braviria.BraviriaTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import backend.BraviriaAdServer;
import com.braviria.ads.AptError;
import com.braviria.ads.BannerAdListener;
import com.braviria.ads.BraviriaAdSize;
import com.braviria.ads.BraviriaBannerView;
import com.braviria.ads.InterstitialAd;
import com.braviria.ads.InterstitialAdShowListener;
import com.braviria.ads.RewardedAd;
import com.braviria.ads.RewardedAdLoadCallback;
import com.braviria.ads.RewardedAdShowListener;
import com.braviria.internal.mediation.MediationAdapter;
import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;
import com.britebex.tacticool.androidtacticoolhelper.PlayServicesHost;
import com.britebex.tacticool.androidtacticoolhelper.TacticoolTestActivity;
import games.my.mrgs.MRGService;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The ad SDK in a game that starts MRGService first, as the launcher does: Play services and the
 * Play Store are on the device (their advertising-ID service answers), MRGService runs against the
 * game's back end, and then a mediation SDK starts the ad SDK. Only this test starts the ad SDK in
 * its sandbox (the one of Play services' shadow), and in the suite's alphabetical order it is the
 * first there to start the content providers: the ad SDK watches the activities of the first
 * Application its init provider gets in a process, and Robolectric makes a new one per test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.ShadowGoogleApiAvailabilityLight.class)
public class BraviriaAfterMrgsTest {
    private static final String KEY = BraviriaTest.appKey("after-mrgs");
    private static final String GAID = "5e0c3a1f-2b4d-4f6a-8c9e-0a1b2c3d4e5f";
    private static final byte[] PAGE = "<html><body>ad</body></html>".getBytes(StandardCharsets.UTF_8);

    private static List<String> events(BraviriaAdServer server) {
        return server.received("/event").stream().map(r -> r.json().optJSONObject("event").optString("name"))
                .collect(Collectors.toList());
    }

    @Test
    public void adSdkReachesItsServerWhenMrgServiceRunsFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayServicesHost.install(app, GAID, false);
        Shadows.shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        MrgsHost.startProviders(app);
        ActivityController<TacticoolTestActivity> game = Robolectric.buildActivity(TacticoolTestActivity.class).setup();
        BraviriaAdServer server = BraviriaAdServer.start(KEY);
        try {
            MrgsHost.start(app);
            await("MRGService", () -> MRGService.getInstance().isInitialized());

            server.putFile("shared.js", "var shared = 1;".getBytes(StandardCharsets.UTF_8));
            server.putAd("after-is", Map.of("index.html", PAGE));
            server.putAd("after-rv", Map.of("index.html", PAGE));
            server.putAd("after-banner", Map.of("index.html", PAGE));
            Braviria.getInstance().getConfig().setApiHost(server.host());
            MediationAdapter adapter = MediationAdapter.newAdapter();
            adapter.initialize(app, KEY);
            await("initialized", adapter::isInitialized);
            await("the config, the prefetch and the session_start event", () -> !server.received("/config").isEmpty()
                    && !server.received("/prefetch").isEmpty() && events(server).contains("session_start"));
            JSONObject env = server.received("/config").get(0).json().getJSONObject("env");
            assertTrue(env.getBoolean("deviceHasGms"));
            assertEquals(GAID, env.getString("deviceGaid"));

            List<InterstitialAd> interstitials = new CopyOnWriteArrayList<>();
            List<RewardedAd> rewardeds = new CopyOnWriteArrayList<>();
            BraviriaTest.loadInterstitial("after-is", interstitials);
            RewardedAd.load(adUnit("after-rv"), new RewardedAdLoadCallback() {
                @Override public void onAdLoaded(RewardedAd ad) { rewardeds.add(ad); }
                @Override public void onAdLoadFailed(AptError error) { fail("rewarded: " + error); }
            });
            await("both ads", () -> !interstitials.isEmpty() && !rewardeds.isEmpty());
            interstitials.get(0).setOnAdShowListener(recorder(InterstitialAdShowListener.class, "interstitial"));
            rewardeds.get(0).setOnAdShowListener(recorder(RewardedAdShowListener.class, "rewarded"));
            interstitials.get(0).show(game.get());
            play(screen(game.get()), "interstitial.onAdDisplayed", false);
            rewardeds.get(0).show(game.get());
            play(screen(game.get()), "rewarded.onAdDisplayed", true);
            await("the reward and both closes", () -> heard.containsAll(
                    List.of("interstitial.onAdHidden", "rewarded.onRewarded", "rewarded.onAdHidden")));
            await("the ad_view events of both", () -> events(server).stream().filter("ad_view"::equals).count() == 2);

            BraviriaBannerView banner = new BraviriaBannerView(game.get(), "after-banner", BraviriaAdSize.getBANNER());
            banner.setAdListener(recorder(BannerAdListener.class, "banner"));
            game.get().setContentView(banner);
            banner.load(null);
            await("the banner", () -> heard.contains("banner.onAdLoaded"));
            banner.destroy();
            assertEquals(List.of("after-banner", "after-is", "after-rv"), server.received("/ad").stream()
                    .map(r -> r.json().optString("adUnitId")).sorted().collect(Collectors.toList()));
        } finally {
            game.pause().stop().destroy();
            server.close();
        }
    }
}
