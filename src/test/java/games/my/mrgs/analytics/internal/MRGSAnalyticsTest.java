package games.my.mrgs.analytics.internal;

import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AFPurchaseDetails;
import com.appsflyer.AFPurchaseType;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerInAppPurchaseValidationCallback;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.appsflyer.deeplink.DeepLinkResult;
import com.britebex.tacticool.androidtacticoolhelper.TacticoolTestActivity;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSModule;
import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerLinkGenerator;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.internal.bus.CoreDelegates;
import games.my.mrgs.internal.bus.data.ConsentStatus;
import games.my.mrgs.tracker.MRGSTracker;

import app.tornerio.config.ConfigManager;
import app.tornerio.config.ConfigProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import storage.PreferenceStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The analytics module as MRGService loads it from MRGService.xml's AppsFlyer block. */
public class MRGSAnalyticsTest extends MrgsTestBase {
    private final AppsFlyerLib af = AppsFlyerLib.getInstance();

    /** The events of this name that AppsFlyer logged after the mark. */
    private List<AppsFlyerLib.Event> logged(int mark, String name) {
        List<AppsFlyerLib.Event> list = new ArrayList<>();
        List<AppsFlyerLib.Event> events = new ArrayList<>(af.events);
        for (AppsFlyerLib.Event e : events.subList(mark, events.size())) {
            if (name.equals(e.name)) {
                list.add(e);
            }
        }
        return list;
    }

    private AppsFlyerLib.Event awaitLogged(int mark, String name) throws InterruptedException {
        await(name, () -> !logged(mark, name).isEmpty());
        return logged(mark, name).get(0);
    }

    private void started() throws InterruptedException {
        foreground();
        await("AppsFlyer start", () -> af.sessions > 0);
    }

    private void remoteConfig(JSONObject config) throws Exception {
        String marker = "analytics-" + System.nanoTime();
        backend.setRemoteConfig(config.put("platformTitle", marker));
        ((ConfigManager) ConfigProvider.getInstance()).applySendingEnabled();
        await("config", () -> ConfigProvider.getInstance().getConfig() != null
                && ConfigProvider.getInstance().getConfig().getOriginalJson().contains(marker));
    }

    private static MRGSPurchaseEvent purchase(MRGSMap post) {
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap().addObject("action", "payments_android_purchase"));
        request.put("POST", post.addObject("statOnly", true));
        request.put("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", true));
        return new MRGSPurchaseEvent() {
            @Override
            public MRGSMap getTransferData() {
                return request;
            }
        };
    }

    /** Job 1: the module starts AppsFlyer on app start and reports each session milestone crossed once. */
    @Test
    public void startsAppsFlyerAndReportsSessionMilestones() throws Exception {
        PreferenceStorage.getPreferences("mrgservice.comon.analytics_shared_preferences").edit()
                .putBoolean("allow_send_session_time_to_user", true).commit();
        MRGSUtils.putInt("allSessionKey", 1900);
        MRGSUtils.putLong("mrgs.analytics.last_reported_total_session_time", 700);
        int mark = af.events.size();
        started();
        assertEquals(af.getAppsFlyerUID(app), MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());

        awaitLogged(mark, "mrgs_cumulative_session_time_30min");
        assertTrue("reported before", logged(mark, "mrgs_cumulative_session_time_10min").isEmpty());
        await("the reported time", () -> MRGSUtils.getLong("mrgs.analytics.last_reported_total_session_time", 0) >= 1900);
        int again = af.events.size();
        foreground();
        Thread.sleep(300);
        assertTrue("sent once", logged(again, "mrgs_cumulative_session_time_30min").isEmpty());
    }

    /** Params given in the modules list win over the "AppsFlyer" block, which gives none unless enabled. */
    @Test
    public void paramsComeFromTheModulesListThenFromTheSettingsBlock() throws Exception {
        Map<String, JSONObject> settings = new HashMap<>();
        settings.put("AppsFlyer", new JSONObject().put("enable", "true").put("app_key", "from-xml")
                .put("dontForwardReportedPayments", "true").put("waitForTCF", "5"));
        Map<Class<? extends MRGSModule>, MRGSModule> modules = new HashMap<>();
        MRGSAppsFlyerParams fromXml = AppsFlyerUtils.findParams(modules, settings);
        assertEquals("from-xml", fromXml.getDevKey());
        assertFalse(fromXml.isForwardPaymentsEnabled());
        assertTrue(fromXml.isUnifiedDeepLinkingEnabled());
        assertEquals(5, fromXml.getWaitForTCF());

        modules.put(MRGSAppsFlyerParams.class, MRGSAppsFlyerParams.init("from-code"));
        assertEquals("from-code", AppsFlyerUtils.findParams(modules, settings).getDevKey());
        settings.put("AppsFlyer", new JSONObject().put("app_key", "not-enabled"));
        assertNull(AppsFlyerUtils.findParams(new HashMap<>(), settings));
    }

    /** Job 2: events in both forms and forwarded metrics go out with the MRGS ids; the customer user id follows the user unless forced. */
    @Test
    public void eventsCarryTheIdsAndTheCustomerUserIdFollowsTheUser() throws Exception {
        started();
        MRGSAppsFlyer appsFlyer = MRGSAnalytics.getInstance().getAppsFlyer();
        String userId = "player-" + System.nanoTime();
        int mark = af.events.size();
        MRGSUsers.getInstance().setUserId(userId);
        await("customer user id", () -> userId.equals(appsFlyer.getCustomerUserId()));
        assertEquals(userId, awaitLogged(mark, "mrgs_user_login").values.get("mrgs_user_id"));

        Map<String, Object> values = new HashMap<>();
        values.put("kills", 7);
        MRGSAnalytics.getInstance().sendEvent("match_won", values);
        appsFlyer.sendEvent("match_lost", "{\"deaths\":3}");
        AppsFlyerLib.Event won = awaitLogged(mark, "match_won");
        assertEquals(7, won.values.get("kills"));
        assertEquals("client", won.values.get("sender"));
        assertEquals(MRGSDevice.getInstance().getOpenUDID(), won.values.get("mrgs_device_id"));
        assertEquals(userId, won.values.get("mrgs_user_id"));
        assertEquals(userId, won.customerUserId);
        assertEquals(3, awaitLogged(mark, "match_lost").values.get("deaths"));
        MRGSMetrics.addMetric("squad_win", 5, 2, 3);
        AppsFlyerLib.Event metric = awaitLogged(mark, "squad_win");
        assertEquals("5", metric.values.get("value"));
        assertEquals("2", metric.values.get("af_level"));

        String[] conversion = new String[1];
        appsFlyer.setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            @Override public void onConversionDataSuccess(String data) { conversion[0] = data; }
            @Override public void onConversionDataFail(String error) { }
            @Override public void onAppOpenAttribution(String data) { }
            @Override public void onAttributionFailure(String error) { }
        });
        assertEquals("Organic", new JSONObject(conversion[0]).getString("af_status"));

        try {
            MRGSAppsFlyer.forceCustomerUserId("forced-7");
            MRGSUsers.getInstance().setUserId(userId + "-next");
            Thread.sleep(300);
            assertEquals("forced-7", appsFlyer.getCustomerUserId());
        } finally {
            Field enabled = MRGSAppsFlyer.class.getDeclaredField("isMRGSUserIdEnabled");
            enabled.setAccessible(true);
            enabled.set(null, true);
        }
    }

    /** Job 2: a logout clears the customer user id, so later events no longer carry the player. */
    @Test
    public void aLogoutClearsTheCustomerUserId() throws Exception {
        started();
        MRGSAppsFlyer appsFlyer = MRGSAnalytics.getInstance().getAppsFlyer();
        String userId = "player-" + System.nanoTime();
        MRGSUsers.getInstance().setUserId(userId);
        await("customer user id", () -> userId.equals(appsFlyer.getCustomerUserId()));
        MRGSUsers.getInstance().logoutCurrentUser();
        await("no customer user id", () -> appsFlyer.getCustomerUserId().isEmpty());
    }

    /** A customer user id that comes before AppsFlyer has its params is left out, without a crash. */
    @Test
    public void customerUserIdBeforeInitIsIgnored() {
        new AppsFlyerImpl().setCustomerUserId("player-early");
    }

    /** Job 2: with a TCF wait and a wait for the user id, start waits for consent and events for the user; later consent goes straight on. */
    @Test
    public void waitsForConsentAndForTheCustomerUserId() throws Exception {
        started();
        MRGSUsers.getInstance().logoutCurrentUser();
        Intent link = new Intent(app, TacticoolTestActivity.class).setData(Uri.parse("tacticool://squad/42"));
        ActivityController<TacticoolTestActivity> opened = Robolectric.buildActivity(TacticoolTestActivity.class, link).setup();
        try {
            MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("second-dev-key");
            params.setWaitForTCF(30);
            params.setWaitForCustomerUserIdEnabled(true);
            params.setForwardPaymentsEnabled(false);
            AppsFlyerImpl impl = new AppsFlyerImpl();
            impl.init(app, params, false);
            int sessions = af.sessions;
            int mark = af.events.size();

            impl.start(opened.get());
            impl.sendEvent("squad_joined", (Map) null);
            assertEquals("start waits for consent", sessions, af.sessions);
            impl.setConsentData(AppsFlyerConsent.forGDPRUser(true, false));
            assertEquals("the consent given", false, af.consent.getHasConsentForAdsPersonalization());
            assertEquals("the session waits for the user id", sessions, af.sessions);
            assertTrue(logged(mark, "squad_joined").isEmpty());

            impl.setCustomerUserId("player-tcf");
            assertEquals(sessions + 1, af.sessions);
            assertEquals("player-tcf", awaitLogged(mark, "squad_joined").customerUserId);
            AppsFlyerLib.Event dma = awaitLogged(mark, "mrgs_dma_start");
            assertEquals(true, dma.values.get("isUserSubjectToGDPR"));
            assertEquals(false, dma.values.get("adsPersonalization"));
            assertEquals("", dma.values.get("adStorage"));

            CoreDelegates.consentStatuses.tryEmit(ConsentStatus.NOT_TCF_COUNTRY);
            await("the consent platform's answer", () -> Boolean.FALSE.equals(af.consent.isUserSubjectToGDPR()));

            DeepLinkResult[] deepLink = new DeepLinkResult[1];
            impl.setDeepLinkListener(result -> deepLink[0] = result);
            assertEquals("tacticool://squad/42", deepLink[0].getDeepLink());
        } finally {
            opened.pause().stop().destroy();
        }
    }

    /** Job 3: validated purchases become AppsFlyer purchase events, or validations when the config says so. */
    @Test
    public void validatedPurchasesGoToAppsFlyer() throws Exception {
        started();
        remoteConfig(new JSONObject());
        int mark = af.events.size();
        String order = "GPA." + System.nanoTime();
        MRGSMetrics.addPurchase(purchase(new MRGSMap().addObject("transactionId", order).addObject("purchaseToken", "token-1")
                .addObject("productId", "gems_100").addObject("price", 4.99).addObject("currency", "EUR").addObject("quantity", 2)));
        AppsFlyerLib.Event bought = awaitLogged(mark, "af_purchase");
        assertEquals(order, bought.values.get("af_order_id"));
        assertEquals("gems_100", bought.values.get("af_content_id"));
        assertEquals(4.99, bought.values.get("af_revenue"));
        assertEquals(2, bought.values.get("af_quantity"));
        assertEquals("EUR", bought.currency);

        MRGSMetrics.addPurchase(purchase(new MRGSMap().addObject("transactionId", order + "-trial").addObject("purchaseToken", "token-2")
                .addObject("productId", "pass").addObject("price", 9.99).addObject("currency", "USD")
                .addObject("productType", "subs").addObject("isTrialPeriod", true)));
        AppsFlyerLib.Event trial = awaitLogged(mark, "af_start_trial");
        assertEquals(0.0, trial.values.get("af_revenue"));
        assertEquals("google", trial.values.get("trial_method"));
        assertEquals("pass", trial.values.get("af_subscription_id"));

        remoteConfig(new JSONObject().put("afValidateAndLogInAppPurchase", true));
        int purchases = af.purchases.size();
        MRGSMetrics.addPurchase(purchase(new MRGSMap().addObject("transactionId", order + "-v").addObject("purchaseToken", "token-3")
                .addObject("productId", "gems_500").addObject("price", 19.99).addObject("currency", "EUR")));
        await("validation", () -> af.purchases.size() > purchases);
        AFPurchaseDetails details = af.purchases.get(purchases);
        assertEquals(AFPurchaseType.ONE_TIME_PURCHASE, details.getPurchaseType());
        assertEquals("token-3", details.getPurchaseToken());
        assertEquals("gems_500", details.getProductId());

        Map<String, Object>[] error = new Map[1];
        Map<String, String> extras = new HashMap<>();
        extras.put("store", "play");
        MRGSAnalytics.getInstance().getAppsFlyer().validateAndLogInAppPurchase(
                new AFPurchaseDetails(AFPurchaseType.SUBSCRIPTION, "token-4", "pass"), extras,
                new AppsFlyerInAppPurchaseValidationCallback() {
                    @Override public void onInAppPurchaseValidationFinished(Map<String, Object> result) { }
                    @Override public void onInAppPurchaseValidationError(Map<String, Object> e) {
                        assertTrue(onMainThread());
                        error[0] = e;
                    }
                });
        await("validation error", () -> error[0] != null);
        assertEquals("play", error[0].get("store"));
        assertEquals("client", error[0].get("sender"));
        assertEquals(MRGSDevice.getInstance().getOpenUDID(), error[0].get("mrgs_device_id"));
    }

    /** Job 4: the module's upload listeners turn the back end's first receipt check into one purchase event. */
    @Test
    public void receiptChecksFromTheBackEndBecomePurchaseEvents() throws Exception {
        started();
        int mark = af.events.size();
        String order = "GPA." + System.nanoTime();
        MRGSMap receipt = new MRGSMap();
        receipt.put("GET", new MRGSMap().addObject("action", "BankCheckReceipt"));
        receipt.put("POST", new MRGSMap().addObject("transactionId", order).addObject("transactionIdentifier", "crate_gold")
                .addObject("billing", "google").addObject("product", new MRGSMap().addObject("productIdentifier", "crate_gold").addObject("price", 2.5)));
        receipt.put("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", true)
                .addObject("price_micros", "2490000").addObject("currency", "EUR"));
        MRGSTransferManager.send(receipt);
        AppsFlyerLib.Event bought = awaitLogged(mark, "af_purchase");
        assertEquals(order, bought.values.get("af_order_id"));
        assertEquals("crate_gold", bought.values.get("af_content_id"));
        assertEquals(2.49, (double) bought.values.get("af_revenue"), 1e-9);

        MRGSTransferManager.send(receipt);
        await("the second check", () -> backend.received("BankCheckReceipt").size() >= 2
                && backend.received("BankCheckReceipt").get(backend.received("BankCheckReceipt").size() - 1).status == 200);
        Thread.sleep(300);
        assertEquals("an already checked receipt", 1, logged(mark, "af_purchase").size());

        MRGSMap payment = new MRGSMap();
        payment.put("GET", new MRGSMap().addObject("action", "payments_catappult_add"));
        payment.put("POST", new MRGSMap().addObject("transactionId", order + "-c").addObject("productType", "subs")
                .addObject("productId", "pass").addObject("price", 5.0).addObject("currency", "USD"));
        payment.put("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", true));
        MRGSTransferManager.send(payment);
        AppsFlyerLib.Event subscribed = awaitLogged(mark, "af_subscribe");
        assertEquals("catappult", subscribed.values.get("subscription_method"));
        assertEquals(5.0f, subscribed.values.get("af_revenue"));
        assertEquals(true, subscribed.values.get("new_subscription"));
    }

    /** Job 5: ad revenue reaches AppsFlyer only while the remote config enables it. */
    @Test
    public void adRevenueIsForwardedWhenTheConfigEnablesIt() throws Exception {
        started();
        remoteConfig(new JSONObject());
        int before = af.adRevenues.size();
        MRGSTracker.trackAdRevenue("applovin", "IronSource", 0.5, "USD");
        Thread.sleep(500);
        assertEquals("disabled by the config", before, af.adRevenues.size());

        remoteConfig(new JSONObject().put("afAdRevenueReportingEnabled", true));
        Map<String, String> mediation = new HashMap<>();
        mediation.put("ad_unit", "banner_main");
        mediation.put("country", "DE");
        MRGSTracker.trackAdRevenue("applovin", "IronSource", 0.0125, "USD", mediation);
        await("ad revenue", () -> af.adRevenues.size() > before);
        Map<String, Object> revenue = af.adRevenues.get(before);
        assertEquals("applovin", revenue.get("monetizationNetwork"));
        assertEquals(MediationNetwork.IRONSOURCE, revenue.get("mediationNetwork"));
        assertEquals("USD", revenue.get("currency"));
        assertEquals(0.0125, revenue.get("revenue"));
        assertEquals("client", revenue.get("sender"));
        List<String> keys = new ArrayList<>(revenue.keySet());
        assertEquals("country, then ad_unit last", List.of("country", "ad_unit"), keys.subList(keys.size() - 2, keys.size()));
    }

    /** Job 6: an invite link from the setters, with the OneLink id of the settings and this install as referrer. */
    @Test
    public void inviteLinkIsBuiltFromItsSetters() throws Exception {
        started();
        MRGSAppsFlyerLinkGenerator generator = MRGSAppsFlyerLinkGenerator.generateInviteUrl(app)
                .setCampaign("spring_invites").setChannel("chat").setReferrerName("Sniper").setBaseDeeplink("tacticool://squad/7")
                .addParameter("squad", "7");
        Uri link = Uri.parse(generator.generateLink());
        assertEquals("/tcinvite", link.getPath());
        assertEquals("spring_invites", link.getQueryParameter("c"));
        assertEquals("chat", link.getQueryParameter("af_channel"));
        assertEquals("Sniper", link.getQueryParameter("af_referrer_name"));
        assertEquals("tacticool://squad/7", link.getQueryParameter("af_dp"));
        assertEquals("7", link.getQueryParameter("squad"));
        assertEquals(MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId(), link.getQueryParameter("af_referrer_uid"));

        String[] answer = new String[1];
        generator.generateLink(app, new MRGSAppsFlyerLinkGenerator.ResponseListener() {
            @Override public void onResponse(String url) { answer[0] = url; }
            @Override public void onResponseError(String error) { answer[0] = "error: " + error; }
        });
        assertEquals(link.toString(), answer[0]);
    }
}
