package games.my.mrgs.billing;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.internal.mygames.CustomTabActivity;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.MrgsTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyGamesBillingTest extends MrgsTestBase {

    /** What the game's delegate was told, by callback name. */
    private final Map<String, Object> told = new ConcurrentHashMap<>();

    private final MRGSBillingDelegate delegate = new MRGSBillingDelegate() {
        public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
            told.put("products", response);
        }

        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
            told.put("productsError", response);
        }

        public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            told.put("success", result);
        }

        public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            told.put("failed", result);
        }

        public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            told.put("cancelled", result);
        }

        public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            told.put("pending", result);
        }

        public void onTransactionsRestoreCompleted() {
        }
    };

    /** Buys the product; the purchase screen (a WebView, as no browser offers custom tabs here) is asked for. */
    private Intent buy(MRGSMyGamesBilling billing, String payload) throws InterruptedException {
        billing.buyItem("gems_100", payload);
        AtomicReference<Intent> screen = new AtomicReference<>();
        await("the purchase screen", () -> {
            screen.compareAndSet(null, shadowOf(app).getNextStartedActivity());
            return screen.get() != null;
        });
        assertEquals(MyGamesBillingActivity.class.getName(), screen.get().getComponent().getClassName());
        return screen.get();
    }

    /** The purchase screen opens over the game and the user closes it; it reports the purchase back to the billing. */
    private String close(ActivityController<?> game, Intent screen) {
        game.pause();
        ActivityController<MyGamesBillingActivity> c = Robolectric.buildActivity(MyGamesBillingActivity.class, screen).setup();
        WebView page = c.get().findViewById(R.id.web_view);
        String url = shadowOf(page).getLastLoadedUrl();
        c.get().finish();
        c.pause();
        game.resume();
        c.stop().destroy();
        return url;
    }

    private MRGSMyGamesBilling start() {
        MRGSUsers.getInstance().setUserId("player-7");
        MRGSMyGamesBilling billing = MRGSMyGamesBilling.getInstance();
        // As the billing module does at start.
        ((MyGamesBillingImpl) billing).init(new MyGamesBillingImpl2());
        billing.setDelegate(delegate);
        return billing;
    }

    private MRGSBillingEntities.MRGSBankProductsResponse loadProducts(MRGSMyGamesBilling billing) throws Exception {
        backend.myGamesBilling.products.put("gems_100", new JSONObject().put("title", "100 gems")
                .put("price", "0,99 €").put("priceMicros", 990000).put("currency", "EUR"));
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add(Arrays.asList("gems_100", "gold_1"), "cons");
        billing.requestProductsInfo(request);
        await("the products", () -> told.containsKey("products"));
        return (MRGSBillingEntities.MRGSBankProductsResponse) told.get("products");
    }

    private int failedPurchase(MRGSMyGamesBilling billing, String sku, String payload) throws InterruptedException {
        told.remove("failed");
        billing.buyItem(sku, payload);
        await("the failed purchase", () -> told.containsKey("failed"));
        return ((MRGSBillingEntities.MRGSBankPurchaseResult) told.get("failed")).getError().getErrorCode();
    }

    /** A purchase needs a loaded product, a user and a payload of at most 255 bytes; a failed region check reports the server's code. */
    @Test
    public void purchaseChecksAndRegionErrors() throws Exception {
        foreground();
        MRGSMyGamesBilling billing = start();
        assertEquals(3, failedPurchase(billing, "gems_100", "order-1"));
        loadProducts(billing);
        assertEquals(1, failedPurchase(billing, "gems_100", new String(new char[256]).replace('\0', 'x')));
        MRGSUsers.getInstance().logoutCurrentUser();
        assertEquals(MRGSBillingError.unknownUser().getErrorCode(), failedPurchase(billing, "gems_100", "order-1"));

        backend.failNext("payments/mygames/availability", 400);
        AtomicReference<MRGSError> error = new AtomicReference<>();
        billing.requestRegionAvailability((result, e) -> error.set(e));
        await("the region error", () -> error.get() != null);
        assertEquals(400, error.get().getErrorCode());
    }

    /** Job 6: region, products and purchases of the MyGames web billing, each checked by the server. */
    @Test
    public void regionProductsAndPurchasesGoThroughTheServer() throws Exception {
        ActivityController<?> game = foreground();
        MRGSMyGamesBilling billing = start();

        backend.myGamesBilling.countries.add("de");
        AtomicReference<MRGSMyGamesBillingRequestRegionResult> region = new AtomicReference<>();
        billing.requestRegionAvailability(MRGSMyGamesBillingRequestRegionParams.builder().setStoreCountryCode("DE").build(),
                (result, error) -> region.set(result));
        await("the region check", () -> region.get() != null);
        assertTrue(region.get().isAvailable());
        assertEquals(MRGSMyGamesBillingRequestRegionResult.AvailabilityDecision.CUSTOM_STORE, region.get().getAvailabilityDecision());

        MRGSBillingEntities.MRGSBankProductsResponse products = loadProducts(billing);
        assertEquals("100 gems", products.getValidItems().get(0).getTitle());
        assertEquals(Collections.singletonList("gold_1"), products.getInvalidItems());

        // Closed without paying: the server knows no payment for the purchase's token.
        String page = close(game, buy(billing, "order-1"));
        assertTrue(page, page.startsWith("https://" + backend.host() + "/mygames/market?") && page.contains("sku=gems_100"));
        await("the cancel", () -> told.containsKey("cancelled"));
        assertEquals("order-1", ((MRGSBillingEntities.MRGSBankPurchaseResult) told.get("cancelled")).getDeveloperPayload());

        // Paid on the market page (recorded by the test), then closed: the server's payment id is the transaction.
        Intent screen = buy(billing, "order-2");
        backend.myGamesBilling.payments.put(screen.getBundleExtra("product.data").getString("market_purchase_token"), "PAY-2");
        close(game, screen);
        await("the purchase", () -> told.containsKey("success"));
        MRGSBillingEntities.MRGSBankPurchaseResult bought = (MRGSBillingEntities.MRGSBankPurchaseResult) told.get("success");
        assertEquals("PAY-2", bought.getTransaction().getTransactionId());
        assertEquals("order-2", bought.getDeveloperPayload());
    }
    /** Job 6 in a browser's custom tab: the market page's link back to the app reports the purchase. */
    @Test
    public void customTabPurchaseComesBackByTheLink() throws Exception {
        ActivityController<?> game = foreground();
        MRGSMyGamesBilling billing = start();
        loadProducts(billing);
        // The device has a browser that offers custom tabs.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "org.example.browser";
        tabs.serviceInfo.name = "org.example.browser.Tabs";
        packages.addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.example.browser"), tabs);

        billing.buyItem("gems_100", "order-3");
        AtomicReference<Intent> started = new AtomicReference<>();
        await("the custom tab screen", () -> {
            started.compareAndSet(null, shadowOf(app).getNextStartedActivity());
            return started.get() != null;
        });
        game.pause();
        ActivityController<CustomTabActivity> screen = Robolectric.buildActivity(CustomTabActivity.class, started.get()).setup();
        Intent tab = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals("org.example.browser", tab.getPackage());
        Uri link = Uri.parse(tab.getData().getQueryParameter("redirectUri") + "?status=successfulPurchase&productId=gems_100"
                + "&marketPurchaseToken=T-3&developerPayload=order-3&transactionId=MG-3");
        Intent back = new Intent(Intent.ACTION_VIEW, link);
        assertEquals(CustomTabActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        screen.newIntent(back).pause();
        game.resume();
        screen.stop().destroy();
        await("the purchase", () -> told.containsKey("success"));
        assertEquals("MG-3", ((MRGSBillingEntities.MRGSBankPurchaseResult) told.get("success")).getTransaction().getTransactionId());
    }

    /** Job: a game whose params substitute "my-games" gets the MyGames billing behind the facade. */
    @Test
    public void theMyGamesSubstitutionBecomesTheBilling() throws Exception {
        BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        MRGSBilling started = wrapper.getBase();
        MRGServiceParams params = MRGServiceParams.init(MrgsHost.APP_ID, MrgsHost.SECRET, MRGSPlatform.ANDROID);
        params.setBillingSubstitution(MRGSMyGamesBilling.BILLING_MY_GAMES);
        MRGSBillingModule module = new MRGSBillingModule();
        try {
            module.init(MRGService.getInstance(), params, Collections.emptyMap(), Collections.emptyMap());
            assertEquals("my-games", MRGSBilling.getInstance().getBillingName());
        } finally {
            ((MRGServiceImpl) MRGService.getInstance()).removeUploadListener("BankCheckReceipt", module);
            wrapper.setBase(started);
        }
    }
}
