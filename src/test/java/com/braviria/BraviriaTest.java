package com.braviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.VideoView;
import backend.BraviriaAdServer;
import com.braviria.ads.AptError;
import com.braviria.internal.AptAdJsBridge;
import com.braviria.internal.ContentStarter;
import com.braviria.internal.VideoJsBridge;
import com.braviria.internal.ads.ui.BraviriaActivity;
import com.braviria.internal.mediation.MediationAdapter;
import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;
import com.britebex.tacticool.androidtacticoolhelper.TacticoolTestActivity;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.opendevice.OpenDevice;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import org.json.JSONArray;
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
    private static Application sdkApp;
    private static ActivityController<TacticoolTestActivity> activity;

    /** A key of the SDK's format: version, platform, data and the data's two-digit CRC check. */
    static String appKey(String data) {
        String body = "v01p01" + data;
        CRC32 crc = new CRC32();
        crc.update(body.getBytes(StandardCharsets.UTF_8));
        return body + String.format("%02d", crc.getValue() % 100);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out waiting for " + what, MrgsHost.await(condition, 30000));
    }

    private static List<JSONObject> events(String name) {
        return adServer.received("/event").stream().map(BraviriaAdServer.Received::json)
                .filter(j -> j.optJSONObject("event").optString("name").equals(name)).collect(Collectors.toList());
    }

    /** The device and the app as the SDK finds them at start: HMS ids, MRGS's device id, an ad left in the cache. */
    private static void startSdk() throws Exception {
        if (adapter != null) {
            return;
        }
        sdkApp = RuntimeEnvironment.getApplication();
        MrgsHost.startProviders(sdkApp);
        Shadows.shadowOf(sdkApp.getPackageManager()).setInstallSourceInfo(sdkApp.getPackageName(), "com.android.vending", "com.android.vending");
        HuaweiApiAvailability.setStatus(ConnectionResult.SUCCESS);
        AdvertisingIdClient.setInfo("oaid-7", false);
        OpenDevice.setOdid("odid-7");
        sdkApp.getSharedPreferences("open_udid_cache", Context.MODE_PRIVATE).edit().putString("openUdid", "udid-7").commit();
        adServer = BraviriaAdServer.start(KEY);
        adServer.setRemoteConfig(new JSONObject().put("debugRemoteEnabled", true).put("eventsRetryTimeout", 200));
        File ad = new File(new File(sdkApp.getDir("braviria", Context.MODE_PRIVATE), "ads"), "bid-1");
        ad.mkdirs();
        Files.writeString(new File(ad, "data.json").toPath(), new JSONObject().put("show", true).put("idBid", "bid-1")
                .put("cache", new JSONArray()).put("serverPayload", new JSONObject().put("slot", 3))
                .put("lossUrl", new JSONArray().put(new JSONObject().put("uri", adServer.host() + "/loss/bid-1?reason=[LOSS_REASON]")))
                .toString());
        Braviria.getInstance().getConfig().setApiHost(adServer.host());
        adapter = MediationAdapter.newAdapter();
        adapter.initialize(sdkApp, KEY);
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
    public void eDeviceIdsGoWithEachRequest() throws Exception {
        startSdk();
        await("an event", () -> !adServer.received("/event").isEmpty());
        JSONObject request = adServer.received("/event").get(0).json();
        assertEquals("oaid-7", request.getJSONObject("env").getString("deviceOaid"));
        assertEquals("odid-7", request.getJSONObject("env").getString("deviceOdid"));
        assertFalse(request.getJSONObject("env").getBoolean("deviceHasGms"));
        assertEquals("udid-7", request.getJSONObject("app").getString("deviceMrgsId"));
    }

    /** An ad as the loader leaves it in the cache: its data, its page and its files. */
    private static File cachedAd(String idBid, String page) throws Exception {
        File ad = new File(new File(sdkApp.getDir("braviria", Context.MODE_PRIVATE), "ads"), idBid);
        ad.mkdirs();
        Files.writeString(new File(ad, "data.json").toPath(),
                new JSONObject().put("show", true).put("idBid", idBid).put("cache", new JSONArray()).toString());
        Files.writeString(new File(ad, "index.html").toPath(), page);
        Files.writeString(new File(ad, "video.mp4").toPath(), "frames of " + idBid);
        return ad;
    }

    /** The result codes that reach the launcher, in order. */
    static final class Results extends ResultReceiver {
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        final List<Bundle> data = new CopyOnWriteArrayList<>();

        Results() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            codes.add(resultCode);
            data.add(resultData);
        }
    }

    /** BraviriaActivity as the ad's show() starts it, with the cached ad's fragment. */
    private static ActivityController<BraviriaActivity> showAd(String idBid, boolean rewarded, ResultReceiver callback) {
        ContentStarter starter = new ContentStarter(idBid, true, rewarded, false);
        Bundle extras = new Bundle();
        extras.putString("fragment", starter.getFragmentClass().getName());
        extras.putParcelable("activity_settings", starter.getActivitySettings());
        Bundle data = starter.getData();
        data.putParcelable("callback", callback);
        extras.putBundle("data", data);
        return Robolectric.buildActivity(BraviriaActivity.class,
                new Intent(sdkApp, BraviriaActivity.class).putExtra("extras", extras)).setup();
    }

    private static WebView webView(ActivityController<BraviriaActivity> screen) {
        return screen.get().findViewById(R.id.web_view);
    }

    private static void expect(Results results, Integer... codes) throws InterruptedException {
        await("result codes " + List.of(codes), () -> results.codes.equals(List.of(codes)));
    }

    @Test
    public void fAdScreenShowsTheCachedPageWithTheScript() throws Exception {
        startSdk();
        File ad = cachedAd("bid-show", "<html><body><p>the ad</p></body></html>");
        ActivityController<BraviriaActivity> screen = showAd("bid-show", false, new Results());
        try {
            WebView web = webView(screen);
            await("the page", () -> Shadows.shadowOf(web).getLastLoadDataWithBaseURL() != null);
            ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL();
            assertEquals("https://appassets.androidplatform.net" + ad.getCanonicalPath() + "/", page.baseUrl);
            assertTrue(page.data.contains("<p>the ad</p>") && page.data.contains("w.APTAd = wrap(w.APTAdAndroid"));
            WebResourceResponse video = Shadows.shadowOf(web).getWebViewClient()
                    .shouldInterceptRequest(web, new Request(page.baseUrl + "video.mp4"));
            assertEquals("frames of bid-show", new String(video.getData().readAllBytes(), StandardCharsets.UTF_8));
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
    public void fBridgesDriveTheAdAndReachTheLauncher() throws Exception {
        startSdk();
        cachedAd("bid-bridges", "<html><body></body></html>");
        Results results = new Results();
        ActivityController<BraviriaActivity> screen = showAd("bid-bridges", true, results);
        try {
            WebView web = webView(screen);
            AptAdJsBridge page = (AptAdJsBridge) Shadows.shadowOf(web).getJavascriptInterface("APTAdAndroid");
            VideoJsBridge video = (VideoJsBridge) Shadows.shadowOf(web).getJavascriptInterface("APTVideoAndroid");
            Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "https://appassets.androidplatform.net/");
            assertEquals("bid-bridges", page.getIdBid());
            assertTrue(page.isViewRegistered());
            page.onAdShowSuccess();
            expect(results, 0, 4);
            page.onAdStarted();
            expect(results, 0, 4, 6);
            page.onClickThrough();
            expect(results, 0, 4, 6, 1);
            page.onAdEnded();
            expect(results, 0, 4, 6, 1, 7);
            page.grantReward();
            expect(results, 0, 4, 6, 1, 7, 5);

            ShadowVideoView player = Shadows.shadowOf((VideoView) screen.get().findViewById(R.id.video_view));
            video.loadFile("video.mp4");
            await("the video loaded", () -> player.getVideoPath() != null && player.getVideoPath().endsWith("bid-bridges/video.mp4"));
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
            await("the page told of the opened offer: " + Shadows.shadowOf(web).getLastLoadedUrl(), () -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl())
                    .matches("javascript:APTAd\\.onEvent\\('NativeUrlRequestEvent', .*example\\.com.*"));
            page.closeAd();
            await("the ad closed", () -> screen.get().isFinishing());
        } finally {
            screen.pause().stop().destroy();
        }
        // closing a rewarded ad that was shown rewards it again, then hides it
        assertEquals(List.of(5, 2), results.codes.subList(results.codes.size() - 2, results.codes.size()));
    }

    @Test
    public void fErrorsOfTheAdScreenCloseItWithTheError() throws Exception {
        startSdk();
        cachedAd("bid-failing", "<html><body></body></html>");
        Results results = new Results();
        ActivityController<BraviriaActivity> screen = showAd("bid-failing", false, results);
        try {
            AptAdJsBridge page = (AptAdJsBridge) Shadows.shadowOf(webView(screen)).getJavascriptInterface("APTAdAndroid");
            page.onAdShowFailed(31, "no frames", "https://cdn.example/frames");
            await("the ad closed", () -> screen.get().isFinishing());
        } finally {
            screen.pause().stop().destroy();
        }
        assertEquals(List.of(3, 2), results.codes);
        AptError error = (AptError) results.data.get(0).getSerializable("error");
        assertEquals(31, error.getCode());
        assertEquals("no frames", error.getMessage());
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

    @Test
    public void fRemoteLogIsUploadedWhenItsBufferIsFull() throws Exception {
        startSdk();
        try {
            // twice the buffer, so that line 249 goes out whatever the buffer held before
            for (int i = 0; i < 500; i++) {
                adapter.log("adapter line " + i, null);
            }
            await("the log upload", () -> adServer.received("/log").stream().anyMatch(r -> r.body.contains("adapter line 249")));
        } finally {
            // the last test sends the app to the background for the tests after these
            activity.pause().stop().destroy();
        }
    }
}
