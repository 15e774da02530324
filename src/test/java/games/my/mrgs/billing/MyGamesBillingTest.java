package games.my.mrgs.billing;

import android.content.Intent;
import android.webkit.WebView;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;
import games.my.mrgs.internal.MrgsTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

    /** Job 6: region, products and purchases of the MyGames web billing, each checked by the server. */
    @Test
    public void regionProductsAndPurchasesGoThroughTheServer() throws Exception {
        ActivityController<?> game = foreground();
        MRGSUsers.getInstance().setUserId("player-7");
        MRGSMyGamesBilling billing = MRGSMyGamesBilling.getInstance();
        // As the billing module does at start.
        ((MyGamesBillingImpl) billing).init(new MyGamesBillingImpl2());
        billing.setDelegate(delegate);

        backend.myGamesBilling.countries.add("de");
        AtomicReference<MRGSMyGamesBillingRequestRegionResult> region = new AtomicReference<>();
        billing.requestRegionAvailability(MRGSMyGamesBillingRequestRegionParams.builder().setStoreCountryCode("DE").build(),
                (result, error) -> region.set(result));
        await("the region check", () -> region.get() != null);
        assertTrue(region.get().isAvailable());
        assertEquals(MRGSMyGamesBillingRequestRegionResult.AvailabilityDecision.CUSTOM_STORE, region.get().getAvailabilityDecision());

        backend.myGamesBilling.products.put("gems_100", new JSONObject().put("title", "100 gems")
                .put("price", "0,99 €").put("priceMicros", 990000).put("currency", "EUR"));
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add(Arrays.asList("gems_100", "gold_1"), "cons");
        billing.requestProductsInfo(request);
        await("the products", () -> told.containsKey("products"));
        MRGSBillingEntities.MRGSBankProductsResponse products = (MRGSBillingEntities.MRGSBankProductsResponse) told.get("products");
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
}
