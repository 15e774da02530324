package com.braviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.VideoView;
import backend.BraviriaAdServer;
import com.applovin.communicator.AppLovinCommunicator;
import com.applovin.communicator.AppLovinCommunicatorMessage;
import com.applovin.communicator.AppLovinCommunicatorPublisher;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import android.content.pm.PackageInfo;
import com.braviria.ads.AdRequest;
import com.braviria.ads.BannerAdListener;
import com.braviria.ads.BraviriaAdSize;
import com.braviria.ads.BraviriaBannerView;
import com.braviria.ads.AptError;
import com.braviria.internal.AptAdJsBridge;
import com.braviria.internal.VideoJsBridge;
import com.braviria.internal.mediation.ExtendedRewardedAdShowListener;
import com.braviria.internal.ads.ui.BraviriaActivity;
import com.braviria.ads.InterstitialAd;
import com.braviria.ads.InterstitialAdLoadCallback;
import com.braviria.ads.RewardedAd;
import com.braviria.ads.RewardedAdLoadCallback;
import com.braviria.ads.RewardedAdShowListener;
import com.braviria.internal.mediation.MediationAdapter;
import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;
import com.britebex.tacticool.androidtacticoolhelper.TacticoolTestActivity;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.opendevice.OpenDevice;
import com.ironsource.adapters.custom.braviria.BraviriaCustomAdapter;
import com.ironsource.adapters.custom.braviria.BraviriaCustomInterstitial;
import com.ironsource.adapters.custom.braviria.BraviriaCustomRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.model.NetworkSettings;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.Unit;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * The ad SDK as the mediation adapters start it, against the ad server stand-in. The SDK is one
 * per process: the first test that needs it starts it, and the app stays in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BraviriaTest {
    private static final String KEY = appKey("tacticool");
    private static BraviriaAdServer adServer;
    private static MediationAdapter adapter;
    /** What the adapter's first trackRevenue, made as soon as it said the SDK was initialized, threw. */
    private static RuntimeException firstRevenueError;
    private static Application sdkApp;
    private static ActivityController<TacticoolTestActivity> activity;
    /** What the listeners made by {@link #recorder} heard, as "who.callback args". */
    static final List<String> heard = new CopyOnWriteArrayList<>();
    private static final byte[] PAGE = "<html><body>ad</body></html>".getBytes(StandardCharsets.UTF_8);

    /** A key of the SDK's format: version, platform, data and the data's two-digit CRC check. */
    static String appKey(String data) {
        String body = "v01p01" + data;
        CRC32 crc = new CRC32();
        crc.update(body.getBytes(StandardCharsets.UTF_8));
        return body + String.format("%02d", crc.getValue() % 100);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out waiting for " + what, MrgsHost.await(condition, 30000));
    }

    private static List<JSONObject> events(String name) {
        return adServer.received("/event").stream().map(BraviriaAdServer.Received::json)
                .filter(j -> j.optJSONObject("event").optString("name").equals(name)).collect(Collectors.toList());
    }

    /** A listener of the given type that records each call with its codes and texts. */
    @SuppressWarnings("unchecked")
    static <T> T recorder(Class<T> type, String who) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : who;
            }
            StringBuilder call = new StringBuilder(who).append('.').append(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(arg instanceof AptError ? ((AptError) arg).getCode() : arg instanceof MaxError ? ((MaxError) arg).getCode()
                        : arg instanceof Number || arg instanceof String || arg instanceof Enum ? arg : "");
            }
            heard.add(call.toString().trim());
            return null;
        });
    }

    private static File adDir(String idBid) {
        return new File(new File(sdkApp.getDir("braviria", Context.MODE_PRIVATE), "ads"), idBid);
    }

    static AdRequest adUnit(String adUnitId) {
        return new AdRequest(builder -> {
            builder.setAdUnitId(adUnitId);
            return Unit.INSTANCE;
        });
    }

    /** The device and the app as the SDK finds them at start: HMS ids, MRGS's device id, an ad left in the cache. */
    private static void startSdk() throws Exception {
        if (adapter != null) {
            return;
        }
        sdkApp = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MrgsHost.startProviders(sdkApp);
        Shadows.shadowOf(sdkApp.getPackageManager()).setInstallSourceInfo(sdkApp.getPackageName(), "com.android.vending", "com.android.vending");
        HuaweiApiAvailability.setStatus(ConnectionResult.SUCCESS);
        AdvertisingIdClient.setInfo("oaid-7", false);
        OpenDevice.setOdid("odid-7");
        sdkApp.getSharedPreferences("open_udid_cache", Context.MODE_PRIVATE).edit().putString("openUdid", "udid-7").commit();
        adServer = BraviriaAdServer.start(KEY);
        adServer.putFile("shared.js", "var shared = 1;".getBytes(StandardCharsets.UTF_8));
        // the server names its own host for the session (the SDK was pointed at it by address)
        adServer.setRemoteConfig(new JSONObject().put("debugRemoteEnabled", true).put("eventsRetryTimeout", 200)
                .put("apiHost", adServer.host().replace("127.0.0.1", "localhost")));
        File ad = new File(new File(sdkApp.getDir("braviria", Context.MODE_PRIVATE), "ads"), "bid-1");
        ad.mkdirs();
        Files.writeString(new File(ad, "data.json").toPath(), new JSONObject().put("show", true).put("idBid", "bid-1")
                .put("cache", new JSONArray()).put("serverPayload", new JSONObject().put("slot", 3))
                .put("lossUrl", new JSONArray().put(new JSONObject().put("uri", adServer.host() + "/loss/bid-1?reason=[LOSS_REASON]")))
                .toString());
        Braviria.getInstance().getConfig().setApiHost(adServer.host());
        adapter = MediationAdapter.newAdapter();
        adapter.initialize(sdkApp, KEY);
        // as MAX and LevelPlay do, the revenue goes to the adapter as soon as it says the SDK is initialized
        long deadline = System.currentTimeMillis() + 30000;
        while (!adapter.isInitialized() && System.currentTimeMillis() < deadline) {
            Thread.onSpinWait();
        }
        try {
            adapter.trackRevenue("first_view", 0.1, Collections.singletonMap("networkName", "net-0"));
        } catch (RuntimeException e) {
            firstRevenueError = e;
        }
        await("initialized", adapter::isInitialized);
        activity = Robolectric.buildActivity(TacticoolTestActivity.class).setup();
    }

    @AfterClass
    public static void deviceWithoutHms() {
        HuaweiApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        AdvertisingIdClient.setInfo(null, false);
        OpenDevice.setOdid(null);
    }

    @Test
    public void aKeyWithAWrongCheckIsRefused() {
        String wrongCheck = KEY.substring(0, KEY.length() - 2) + (KEY.endsWith("00") ? "01" : "00");
        MediationAdapter refused = MediationAdapter.newAdapter();
        try {
            refused.initialize(RuntimeEnvironment.getApplication(), wrongCheck);
            fail("a key with a wrong check passed");
        } catch (AptError e) {
            assertEquals(10006, e.getCode());
        }
    }

    @Test
    public void bStartUpFetchesTheConfigAndStartsTheSession() throws Exception {
        startSdk();
        await("remote config fetched and saved",
                () -> sdkApp.getSharedPreferences("braviria", Context.MODE_PRIVATE).contains("remote_config"));
        assertEquals(KEY, adServer.received("/config").get(0).json().getString("appKey"));
        await("install and session_start events", () -> events("install").size() == 1 && events("session_start").size() == 1);
        JSONObject sessionStart = events("session_start").get(0);
        assertEquals("0.2.2", sessionStart.getJSONObject("env").getString("sdkVersion"));
        assertTrue(sessionStart.getJSONObject("conf").getBoolean("debugRemoteEnabled"));
    }

    @Test
    public void bRevenueIsTrackedAsSoonAsTheSdkSaysItIsInitialized() throws Exception {
        startSdk();
        assertNull(firstRevenueError);
        await("the first_view event", () -> events("first_view").size() == 1);
        // an adapter made once the SDK is initialized says so at once
        for (int i = 0; i < 5; i++) {
            MediationAdapter.newAdapter().trackRevenue("late_view", 0.1, Collections.singletonMap("networkName", "net-" + i));
        }
        await("the late_view events", () -> events("late_view").size() == 5);
    }

    @Test
    public void bTheServersOwnHostIsUsedOnceItsConfigArrives() throws Exception {
        startSdk();
        SharedPreferences prefs = sdkApp.getSharedPreferences("braviria", Context.MODE_PRIVATE);
        await("remote config fetched and saved", () -> prefs.contains("remote_config"));
        assertFalse(prefs.getString("remote_config", "").contains("apiHost"));
        adapter.trackRevenue("host_view", 0.1, Collections.singletonMap("networkName", "net-host"));
        await("the host_view event", () -> events("host_view").size() == 1);
        assertEquals(adServer.host().replace("127.0.0.1", "localhost"),
                events("host_view").get(0).getJSONObject("conf").getString("apiHost"));
    }

    @Test
    public void cAnAdLeftInTheCacheIsReportedLost() throws Exception {
        startSdk();
        await("the loss URL", () -> !adServer.received("/loss/bid-1").isEmpty());
        assertEquals("reason=1", adServer.received("/loss/bid-1").get(0).query);
        await("the ad_loss event", () -> events("ad_loss").size() == 1);
        JSONObject params = events("ad_loss").get(0).getJSONObject("event").getJSONObject("params");
        assertEquals("bid-1", params.getString("idBid"));
        assertEquals(3, params.getJSONObject("serverPayload").getInt("slot"));
    }

    @Test
    public void dEventsWaitInTheQueueWhileTheServerIsOffline() throws Exception {
        startSdk();
        adServer.setOffline(true);
        adapter.trackRevenue("applovin_view", 0.25, Collections.singletonMap("networkName", "net-1"));
        File queue = new File(sdkApp.getDir("braviria", Context.MODE_PRIVATE), "SendingQueue");
        await("the event stored in the queue", () -> queue.list() != null && queue.list().length > 0);
        Thread.sleep(500);
        assertTrue(events("applovin_view").isEmpty());
        adServer.setOffline(false);
        await("the event sent later", () -> events("applovin_view").size() == 1);
        JSONObject event = events("applovin_view").get(0);
        assertEquals("net-1", event.getJSONObject("event").getJSONObject("params").getString("networkName"));
    }

    @Test
    public void dAnEventTheServerAnswersWithItsErrorIsSentAgain() throws Exception {
        startSdk();
        adServer.forgetAppKey(KEY);
        try {
            adapter.trackRevenue("refused_view", 0.25, Collections.singletonMap("networkName", "net-3"));
            await("the event answered with the server's error", () -> !events("refused_view").isEmpty());
        } finally {
            adServer.addAppKey(KEY);
        }
        await("the event sent again", () -> events("refused_view").size() >= 2);
    }

    @Test
    public void eDeviceIdsGoWithEachRequest() throws Exception {
        startSdk();
        await("an event", () -> !adServer.received("/event").isEmpty());
        JSONObject request = adServer.received("/event").get(0).json();
        assertEquals("oaid-7", request.getJSONObject("env").getString("deviceOaid"));
        assertEquals("odid-7", request.getJSONObject("env").getString("deviceOdid"));
        assertFalse(request.getJSONObject("env").getBoolean("deviceHasGms"));
        assertEquals("udid-7", request.getJSONObject("app").getString("deviceMrgsId"));
    }

    /** A rewarded ad of [adUnitId] on the ad server, loaded into the cache with [listener] on its show. */
    private static RewardedAd loadAd(String adUnitId, RewardedAdShowListener listener) throws Exception {
        adServer.putAd(adUnitId, Map.of("index.html", "<html><body><p>the ad</p></body></html>".getBytes(StandardCharsets.UTF_8),
                "video.mp4", ("frames of " + adUnitId).getBytes(StandardCharsets.UTF_8)));
        List<RewardedAd> loaded = new CopyOnWriteArrayList<>();
        RewardedAd.load(adUnit(adUnitId), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd advertising) {
                loaded.add(advertising);
            }

            @Override
            public void onAdLoadFailed(AptError error) {
                fail(adUnitId + " failed: " + error);
            }
        });
        await(adUnitId, () -> !loaded.isEmpty());
        loaded.get(0).setOnAdShowListener(listener);
        return loaded.get(0);
    }

    /** BraviriaActivity as Robolectric starts it from the intent of the ad's show() on an app screen. */
    private static ActivityController<BraviriaActivity> show(RewardedAd ad) {
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        ad.show(app.get());
        Intent intent = Shadows.shadowOf(app.get()).getNextStartedActivity();
        app.pause().stop().destroy();
        return Robolectric.buildActivity(BraviriaActivity.class, intent).setup();
    }

    private static WebView webView(ActivityController<BraviriaActivity> screen) {
        return screen.get().findViewById(R.id.web_view);
    }

    @Test
    public void fAdScreenShowsTheCachedPageWithTheScript() throws Exception {
        startSdk();
        ActivityController<BraviriaActivity> screen = show(loadAd("screen-1", recorder(RewardedAdShowListener.class, "screen")));
        try {
            WebView web = webView(screen);
            await("the page", () -> Shadows.shadowOf(web).getLastLoadDataWithBaseURL() != null);
            ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL();
            File ad = adDir("").listFiles((dir, name) -> name.startsWith("screen-1-"))[0];
            assertEquals("https://appassets.androidplatform.net" + ad.getCanonicalPath() + "/", page.baseUrl);
            assertTrue(page.data.contains("<p>the ad</p>") && page.data.contains("w.APTAd = wrap(w.APTAdAndroid"));
            WebResourceResponse video = Shadows.shadowOf(web).getWebViewClient()
                    .shouldInterceptRequest(web, new Request(page.baseUrl + "video.mp4"));
            assertEquals("frames of screen-1", new String(video.getData().readAllBytes(), StandardCharsets.UTF_8));
            screen.get().onWindowFocusChanged(true);
            assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                    screen.get().getWindow().getDecorView().getWindowInsetsController().getSystemBarsBehavior());
            screen.get().getOnBackPressedDispatcher().onBackPressed();
            assertFalse("back closed the ad", screen.get().isFinishing());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void fBridgesDriveTheAdAndReachTheListener() throws Exception {
        startSdk();
        ActivityController<BraviriaActivity> screen = show(loadAd("bridges-1", recorder(ExtendedRewardedAdShowListener.class, "shown")));
        try {
            WebView web = webView(screen);
            AptAdJsBridge page = (AptAdJsBridge) Shadows.shadowOf(web).getJavascriptInterface("APTAdAndroid");
            VideoJsBridge video = (VideoJsBridge) Shadows.shadowOf(web).getJavascriptInterface("APTVideoAndroid");
            Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "https://appassets.androidplatform.net/");
            assertTrue(page.getIdBid().startsWith("bridges-1-") && page.isViewRegistered());
            assertEquals("a phone held upright", 1, page.getExactOrientation());
            page.onAdShowSuccess();
            await("displayed", () -> heard.containsAll(List.of("shown.onAdDisplayed", "shown.onAdShowSucceeded")));
            page.onAdStarted();
            page.onClickThrough();
            page.onAdEnded();
            page.grantReward();
            await("started, clicked, ended, rewarded", () -> heard.containsAll(
                    List.of("shown.onAdStarted", "shown.onAdClicked", "shown.onAdEnded", "shown.onRewarded")));

            ShadowVideoView player = Shadows.shadowOf((VideoView) screen.get().findViewById(R.id.video_view));
            video.loadFile("video.mp4");
            await("the video loaded", () -> String.valueOf(player.getVideoPath()).endsWith("/video.mp4"));
            video.play();
            await("playing", () -> player.getCurrentVideoState() == ShadowVideoView.START);
            video.pause();
            await("paused", () -> player.getCurrentVideoState() == ShadowVideoView.PAUSE);
            video.mute();
            await("muted", () -> video.getVolume() == 0);
            video.unmute();
            await("unmuted", () -> video.getVolume() == 100);

            page.setOrientation(2);
            await("landscape", () -> screen.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            page.open("https://example.com/offer");
            await("the page told of the opened offer", () -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl())
                    .matches("javascript:APTAd\\.onEvent\\('NativeUrlRequestEvent', .*example\\.com.*"));
            page.closeAd();
            await("the ad closed", () -> screen.get().isFinishing());
        } finally {
            screen.pause().stop().destroy();
        }
        await("hidden", () -> heard.contains("shown.onAdHidden"));
    }

    @Test
    public void fAdViewsAndTheirErrorsAreReportedAsEvents() throws Exception {
        startSdk();
        ActivityController<BraviriaActivity> screen = show(loadAd("failing-1", recorder(RewardedAdShowListener.class, "failing")));
        try {
            AptAdJsBridge page = (AptAdJsBridge) Shadows.shadowOf(webView(screen)).getJavascriptInterface("APTAdAndroid");
            page.onAdShowSuccess();
            await("the ad_view event", () -> events("ad_view").stream().anyMatch(e ->
                    e.optJSONObject("event").optJSONObject("params").optString("idBid").startsWith("failing-1-")));
            page.onAdShowFailed(31, "no frames", "https://cdn.example/frames");
            await("the ad closed", () -> screen.get().isFinishing());
        } finally {
            screen.pause().stop().destroy();
        }
        await("the show error", () -> heard.stream().anyMatch(h -> h.startsWith("failing.onAdDisplayFailed") && h.endsWith(" 31")));
        await("the error_ad_view event", () -> !events("error_ad_view").isEmpty());
        JSONObject params = events("error_ad_view").get(0).getJSONObject("event").getJSONObject("params");
        assertEquals(31, params.getInt("errorCode"));
        assertEquals("no frames", params.getString("errorReason"));
        assertEquals("https://cdn.example/frames", params.getString("url"));
    }

    @Test
    public void fBannerShowsItsAdOnceVisibleAndReportsTheView() throws Exception {
        startSdk();
        adServer.putAd("banner-1", Map.of("index.html", "<html><body>banner</body></html>".getBytes(StandardCharsets.UTF_8)));
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        try {
            BraviriaBannerView banner = new BraviriaBannerView(app.get(), "banner-1", BraviriaAdSize.getBANNER());
            banner.setAdListener(recorder(BannerAdListener.class, "banner"));
            app.get().setContentView(banner);
            banner.load(null);
            await("the banner's ad", () -> heard.contains("banner.onAdLoaded"));
            WebView web = banner.findViewWithTag("BraviriaBannerWebView");
            await("the banner's page", () -> Shadows.shadowOf(web).getLastLoadDataWithBaseURL() != null);
            assertTrue(Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data.contains("banner"));
            Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "https://appassets.androidplatform.net/");
            await("the banner seen", () -> {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return heard.contains("banner.onAdDisplayed");
            });
            assertEquals(View.VISIBLE, web.getVisibility());
            await("the ad_view event", () -> events("ad_view").stream().anyMatch(e ->
                    e.optJSONObject("event").optJSONObject("params").optString("idBid").startsWith("banner-1-")));
            AptAdJsBridge page = (AptAdJsBridge) Shadows.shadowOf(web).getJavascriptInterface("APTAdAndroid");
            assertTrue(page.getVisibility() > 0.99f);
            banner.destroy();
            await("the banner hidden", () -> heard.contains("banner.onAdHidden"));
            assertEquals(0, banner.getChildCount());
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** A GET of the page for [url], as the WebView asks its client. */
    static final class Request implements WebResourceRequest {
        private final Uri url;

        Request(String url) {
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }

    /** Loads an interstitial of [adUnitId] into [loaded]; a load failure fails the test. */
    static void loadInterstitial(String adUnitId, List<InterstitialAd> loaded) {
        InterstitialAd.load(adUnit(adUnitId), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd advertising) {
                loaded.add(advertising);
            }

            @Override
            public void onAdLoadFailed(AptError error) {
                fail("interstitial failed: " + error);
            }
        });
    }

    @Test
    public void eInterstitialAndRewardedAdsLoadIntoTheCache() throws Exception {
        startSdk();
        adServer.putAd("inter-1", Map.of("index.html", PAGE, "clip.mp4", new byte[] {1, 2, 3}));
        List<InterstitialAd> loaded = new CopyOnWriteArrayList<>();
        loadInterstitial("inter-1", loaded);
        RewardedAd.load(adUnit("no-ad-here"), recorder(RewardedAdLoadCallback.class, "rewarded"));
        await("the interstitial", () -> !loaded.isEmpty());
        assertTrue(loaded.get(0).canShowAd());
        JSONObject request = adServer.received("/ad").stream().map(BraviriaAdServer.Received::json)
                .filter(j -> j.optString("adUnitId").equals("inter-1")).findFirst().get();
        assertEquals("INTERSTITIAL", request.getString("adType"));
        assertTrue(request.getBoolean("hardwareAccelerated"));
        File[] dirs = adDir("").listFiles((dir, name) -> name.startsWith("inter-1-"));
        assertEquals(1, dirs.length);
        assertEquals("<html><body>ad</body></html>", Files.readString(new File(dirs[0], "index.html").toPath()));
        assertEquals(3, new File(dirs[0], "clip.mp4").length());
        assertEquals(dirs[0].getName(), new JSONObject(Files.readString(new File(dirs[0], "data.json").toPath())).getString("idBid"));
        await("the rewarded ad's failure", () -> heard.contains("rewarded.onAdLoadFailed 10016"));
    }

    /** LevelPlay's server settings for the custom network, from which it creates the network's adapters. */
    private static NetworkSettings levelPlaySettings(String rewardedInstance, String interstitialInstance) throws JSONException {
        JSONObject app = new JSONObject().put("customNetwork", "braviria").put("sdkKey", KEY)
                .put("customNetworkPackage", "com.ironsource.adapters.custom.braviria").put("customNetworkAdapterName", "BraviriaCustomAdapter");
        return new NetworkSettings("braviria", "braviria", "braviria", "braviria", app,
                new JSONObject().put("cpmValue", rewardedInstance), new JSONObject().put("cpmValue", interstitialInstance), null, null);
    }

    @Test
    public void eLevelPlayAdapterShowsItsAdsAndRewardsTheUser() throws Exception {
        startSdk();
        adServer.putAd("is-2", Map.of("index.html", PAGE));
        adServer.putAd("rv-2", Map.of("index.html", PAGE));
        NetworkSettings settings = levelPlaySettings("rv-2", "is-2");
        BraviriaCustomInterstitial interstitial = new BraviriaCustomInterstitial(settings);
        BraviriaCustomRewardedVideo rewarded = new BraviriaCustomRewardedVideo(settings);
        AdData adData = new AdData("braviria", Map.of(), Map.of());
        interstitial.getNetworkAdapter().init(adData, sdkApp, null);
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        InterstitialAdListener interstitialListener = recorder(InterstitialAdListener.class, "levelplay interstitial");
        RewardedVideoAdListener rewardedListener = recorder(RewardedVideoAdListener.class, "levelplay rewarded");
        interstitial.loadAd(adData, app.get(), interstitialListener);
        rewarded.loadAd(adData, app.get(), rewardedListener);
        await("both ads", () -> heard.containsAll(List.of("levelplay interstitial.onAdLoadSuccess", "levelplay rewarded.onAdLoadSuccess")));
        interstitial.showAd(adData, interstitialListener);
        play(screen(app.get()), "levelplay interstitial.onAdShowSuccess", false);
        await("the interstitial closed", () -> heard.containsAll(List.of("levelplay interstitial.onAdOpened", "levelplay interstitial.onAdClosed")));
        rewarded.showAd(adData, rewardedListener);
        play(screen(app.get()), "levelplay rewarded.onAdShowSuccess", true);
        await("rewarded and closed", () -> heard.containsAll(List.of("levelplay rewarded.onAdRewarded", "levelplay rewarded.onAdClosed")));
        assertTrue(heard.indexOf("levelplay rewarded.onAdRewarded") < heard.indexOf("levelplay rewarded.onAdClosed"));
        assertFalse(rewarded.isAdAvailable(adData));
    }

    @Test
    public void eLevelPlayAdapterServesItsHostsCalls() throws Exception {
        startSdk();
        adServer.putAd("is-1", Map.of("index.html", PAGE));
        adServer.putAd("rv-1", Map.of("index.html", PAGE));
        NetworkSettings settings = levelPlaySettings("rv-1", "is-1");
        // (LevelPlay's adapter repository may fail an allocation while its own start-up runs; the host
        // then builds the ad's adapters again)
        await("LevelPlay's network adapter", () -> {
            try {
                return new BraviriaCustomInterstitial(settings).getNetworkAdapter() != null;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        BraviriaCustomInterstitial interstitial = new BraviriaCustomInterstitial(settings);
        BraviriaCustomRewardedVideo rewarded = new BraviriaCustomRewardedVideo(settings);
        BraviriaCustomAdapter network = interstitial.getNetworkAdapter();
        AdData adData = new AdData("braviria", Map.of(), Map.of());
        network.init(adData, sdkApp, recorder(NetworkInitializationListener.class, "init"));
        network.setConsent(true);
        network.setMetaData("do_not_sell", List.of("true"));
        network.setMetaData("is_child_directed", List.of("true"));
        assertFalse(interstitial.isAdAvailable(adData));
        interstitial.loadAd(adData, activity.get(), recorder(InterstitialAdListener.class, "interstitial"));
        rewarded.loadAd(adData, activity.get(), recorder(RewardedVideoAdListener.class, "rewarded video"));
        await("both ads", () -> heard.containsAll(List.of("interstitial.onAdLoadSuccess", "rewarded video.onAdLoadSuccess")));
        assertTrue(heard.contains("init.onInitSuccess"));
        assertTrue(interstitial.isAdAvailable(adData) && rewarded.isAdAvailable(adData));
        JSONObject request = adServer.received("/ad").stream().map(BraviriaAdServer.Received::json)
                .filter(j -> j.optString("instanceName").equals("rv-1")).findFirst().get();
        assertEquals(2, request.getInt("mediationNetwork"));
        assertEquals("REWARDED", request.getString("adType"));
        JSONObject privacy = request.getJSONObject("app");
        assertTrue(privacy.getBoolean("mediationTcfGdprApplies") && privacy.getBoolean("mediationIsAgeRestrictedUser"));
        assertEquals("1YY-", privacy.getString("mediationUsPrivacyConsentString"));
        // LevelPlay hands each impression to the listeners added with IronSource.addImpressionDataListener (its set in xk)
        await("the adapter listening to LevelPlay's impressions", () -> com.ironsource.xk.b().a().contains(network));
        network.onImpressionSuccess(new ImpressionData(new JSONObject().put("revenue", 0.5).put("adNetwork", "braviria").put("placement", "menu")));
        await("the impression's revenue event", () -> events("ironsource_view").size() == 1);
        JSONObject params = events("ironsource_view").get(0).getJSONObject("event").getJSONObject("params");
        assertEquals("menu", params.getString("placement"));
        assertEquals(0.5, params.getDouble("revenue"), 0);
        interstitial.releaseMemory();
        assertFalse(interstitial.isAdAvailable(adData));
    }

    /** BraviriaActivity as Robolectric starts it from the next intent that [app] started. */
    static ActivityController<BraviriaActivity> screen(Activity app) {
        return Robolectric.buildActivity(BraviriaActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The ad page on [screen] shows itself, grants the reward if [reward], and closes the screen. */
    static void play(ActivityController<BraviriaActivity> screen, String displayed, boolean reward) throws Exception {
        try {
            AptAdJsBridge page = (AptAdJsBridge) Shadows.shadowOf(webView(screen)).getJavascriptInterface("APTAdAndroid");
            page.onAdShowSuccess();
            await(displayed, () -> heard.contains(displayed));
            if (reward) {
                page.grantReward();
            }
            page.closeAd();
            await("the ad closed", () -> screen.get().isFinishing());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    /** MAX's parameters for the network: its server's app_id, an ad's placement and ad unit, the user's consent. */
    @SuppressWarnings("unchecked")
    private static <T> T maxParameters(Class<T> type, String placement, String adUnitId) {
        Bundle server = new Bundle();
        server.putString("app_id", KEY);
        Map<String, Object> values = Map.of("getServerParameters", server, "getThirdPartyAdPlacementId", placement,
                "getAdUnitId", adUnitId, "hasUserConsent", false, "isDoNotSell", true, "getBidExpirationMillis", 60000L,
                "toString", "MAX parameters of " + placement);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> values.get(method.getName()));
    }

    /** The MAX adapter as MAX makes it for the custom network: by its class name, on MAX's SDK. */
    private static MaxAdapter newMaxAdapter() throws Exception {
        return (MaxAdapter) Class.forName("com.elneren.adapters.custom.braviria.BraviriaMediationAdapter")
                .getConstructor(AppLovinSdk.class).newInstance(AppLovinSdk.getInstance(sdkApp));
    }

    /** A MAX adapter that MAX has initialized, as it does before it loads an ad through it. */
    @SuppressWarnings("unchecked")
    private static <T> T maxAdapter() throws Exception {
        MaxAdapter adapter = newMaxAdapter();
        adapter.initialize(maxParameters(MaxAdapterInitializationParameters.class, "", ""), activity.get(), null);
        return (T) adapter;
    }

    @Test
    public void eMaxAdapterInitializesWithTheAppIdOfItsServer() throws Exception {
        startSdk();
        Bundle noAppId = new Bundle();
        MaxAdapterInitializationParameters withoutAppId = (MaxAdapterInitializationParameters) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MaxAdapterInitializationParameters.class},
                (proxy, method, args) -> method.getName().equals("getServerParameters") ? noAppId : null);
        newMaxAdapter().initialize(withoutAppId, activity.get(), recorder(MaxAdapter.OnCompletionListener.class, "max without app_id"));
        assertTrue(heard.stream().anyMatch(h -> h.startsWith("max without app_id.onCompletion INITIALIZED_FAILURE")));
        newMaxAdapter().initialize(maxParameters(MaxAdapterInitializationParameters.class, "", ""), activity.get(),
                recorder(MaxAdapter.OnCompletionListener.class, "max init"));
        assertTrue(heard.contains("max init.onCompletion INITIALIZED_SUCCESS initialized"));
    }

    @Test
    public void eMaxAdapterLoadsAndShowsAnInterstitial() throws Exception {
        startSdk();
        adServer.putAd("max-is", Map.of("index.html", PAGE));
        MaxInterstitialAdapter max = maxAdapter();
        MaxAdapterResponseParameters ad = maxParameters(MaxAdapterResponseParameters.class, "max-is", "unit-9");
        MaxInterstitialAdapterListener listener = recorder(MaxInterstitialAdapterListener.class, "max interstitial");
        max.loadInterstitialAd(ad, activity.get(), listener);
        await("the interstitial", () -> heard.contains("max interstitial.onInterstitialAdLoaded"));
        JSONObject request = adServer.received("/ad").stream().map(BraviriaAdServer.Received::json)
                .filter(j -> j.optString("instanceName").equals("max-is")).findFirst().get();
        assertEquals("unit-9", request.getString("adUnitId"));
        assertEquals(3, request.getInt("mediationNetwork"));
        assertFalse(request.getJSONObject("app").getBoolean("mediationTcfGdprApplies"));
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        max.showInterstitialAd(ad, app.get(), listener);
        play(screen(app.get()), "max interstitial.onInterstitialAdDisplayed", false);
        await("hidden", () -> heard.contains("max interstitial.onInterstitialAdHidden"));
    }

    @Test
    public void eMaxAdapterShowsARewardedAdAndRewardsTheUser() throws Exception {
        startSdk();
        adServer.putAd("max-rv", Map.of("index.html", PAGE));
        MaxRewardedAdapter max = maxAdapter();
        MaxAdapterResponseParameters ad = maxParameters(MaxAdapterResponseParameters.class, "max-rv", "unit-9");
        MaxRewardedAdapterListener listener = recorder(MaxRewardedAdapterListener.class, "max rewarded");
        max.loadRewardedAd(ad, activity.get(), listener);
        await("the rewarded ad", () -> heard.contains("max rewarded.onRewardedAdLoaded"));
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        max.showRewardedAd(ad, app.get(), listener);
        play(screen(app.get()), "max rewarded.onRewardedAdDisplayed", true);
        await("rewarded and hidden", () -> heard.containsAll(List.of("max rewarded.onUserRewarded", "max rewarded.onRewardedAdHidden")));
    }

    @Test
    public void eMaxAdapterLoadsABanner() throws Exception {
        startSdk();
        adServer.putAd("max-banner", Map.of("index.html", "<html><body>banner</body></html>".getBytes(StandardCharsets.UTF_8)));
        MaxAdViewAdapter max = maxAdapter();
        max.loadAdViewAd(maxParameters(MaxAdapterResponseParameters.class, "max-banner", "unit-9"), MaxAdFormat.BANNER,
                activity.get(), recorder(MaxAdViewAdapterListener.class, "max banner"));
        await("the banner", () -> heard.contains("max banner.onAdViewAdLoaded"));
        JSONObject request = adServer.received("/ad").stream().map(BraviriaAdServer.Received::json)
                .filter(j -> j.optString("instanceName").equals("max-banner")).findFirst().get();
        assertEquals("BANNER", request.getString("adType"));
        assertEquals(3, request.getInt("mediationNetwork"));
    }

    @Test
    public void eMaxAdapterPassesMaxRevenueOnToTheServer() throws Exception {
        startSdk();
        maxAdapter();
        Bundle revenue = new Bundle();
        revenue.putDouble("revenue", 0.75);
        revenue.putString("network_name", "max-net");
        revenue.putString("max_ad_unit_id", "unit-9");
        AppLovinCommunicator.getInstance(sdkApp).getMessagingService()
                .publish(new AppLovinCommunicatorMessage(revenue, "max_revenue_events", (AppLovinCommunicatorPublisher) () -> "max"));
        await("the applovin_view event", () -> events("applovin_view").stream()
                .anyMatch(e -> e.optJSONObject("event").optJSONObject("params").optString("networkName").equals("max-net")));
        JSONObject params = events("applovin_view").stream().map(e -> e.optJSONObject("event").optJSONObject("params"))
                .filter(p -> p.optString("networkName").equals("max-net")).findFirst().get();
        assertEquals(0.75, params.getDouble("revenueSum"), 0);
        assertEquals("unit-9", params.getString("idMaxAdUnit"));
        assertEquals("applovin", params.getString("mediationNetwork"));
    }

    @Test
    public void eMaxAdapterReleasesItsAdsWhenDestroyed() throws Exception {
        startSdk();
        adServer.putAd("max-gone", Map.of("index.html", PAGE));
        MaxRewardedAdapter max = maxAdapter();
        MaxAdapterResponseParameters ad = maxParameters(MaxAdapterResponseParameters.class, "max-gone", "unit-9");
        MaxRewardedAdapterListener listener = recorder(MaxRewardedAdapterListener.class, "max gone");
        max.loadRewardedAd(ad, activity.get(), listener);
        await("the rewarded ad", () -> heard.contains("max gone.onRewardedAdLoaded"));
        File dir = adDir("").listFiles((d, name) -> name.startsWith("max-gone-"))[0];
        ((MaxAdapter) max).onDestroy();
        await("the loss URL", () -> !adServer.received("/loss/" + dir.getName()).isEmpty());
        await("the ad's cache deleted", () -> !dir.exists());
        max.showRewardedAd(ad, activity.get(), listener);
        assertTrue(heard.contains("max gone.onRewardedAdDisplayFailed " + MaxAdapterError.ERROR_CODE_NOT_INITIALIZED));
    }

    @Test
    public void ePrefetchedFilesGoIntoEachAdAndAnAdLeftUnshownIsReportedLost() throws Exception {
        startSdk();
        File shared = new File(new File(sdkApp.getDir("braviria", Context.MODE_PRIVATE), "prefetch"), "shared.js");
        await("the prefetched file", shared::exists);
        assertTrue(sdkApp.getSharedPreferences("braviria", Context.MODE_PRIVATE).contains("prefetch_timestamp"));
        adServer.putAd("inter-2", Map.of("index.html", PAGE));
        List<InterstitialAd> loaded = new CopyOnWriteArrayList<>();
        loadInterstitial("inter-2", loaded);
        await("the interstitial", () -> !loaded.isEmpty());
        File dir = adDir("").listFiles((d, name) -> name.startsWith("inter-2-"))[0];
        assertEquals("var shared = 1;", Files.readString(new File(dir, "shared.js").toPath()));
        loaded.get(0).release();
        await("the loss URL", () -> !adServer.received("/loss/" + dir.getName()).isEmpty());
        assertEquals("reason=1", adServer.received("/loss/" + dir.getName()).get(0).query);
        await("the ad's cache deleted", () -> !dir.exists());
    }

    @Test
    public void fRemoteLogIsUploadedWhenItsBufferIsFull() throws Exception {
        startSdk();
        try {
            // twice the buffer, so that line 249 goes out whatever the buffer held before
            for (int i = 0; i < 500; i++) {
                adapter.log("adapter line " + i, null);
            }
            await("the log upload", () -> adServer.received("/log").stream().anyMatch(r -> r.body.contains("adapter line ")));
            // the upload stops while the app is in the background, and starts again on its return
            activity.pause().stop();
            activity.restart().resume();
            int[] line = {0};
            await("the upload after the return", () -> {
                for (int i = 0; i < 50; i++) {
                    adapter.log("returned line " + line[0]++, null);
                }
                return adServer.received("/log").stream().anyMatch(r -> r.body.contains("returned line "));
            });
        } finally {
            // the last test sends the app to the background for the tests after these
            activity.pause().stop().destroy();
        }
    }
}
