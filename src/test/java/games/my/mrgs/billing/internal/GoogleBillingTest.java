package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.internal.MrgsTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The billing module's Google Play backend, reached as the game reaches it. Robolectric has no
 * Play Store, so the library answers "no store"; past the store the test plays the library's part
 * and hands the code what a store would (product details, purchase updates), with purchases made
 * paid only by the back-end stand-in's store key.
 */
public class GoogleBillingTest extends MrgsTestBase {
    private static final AtomicInteger orders = new AtomicInteger();

    /** What the game's delegate was told. */
    static final class Delegate implements MRGSBillingDelegate {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<MRGSBankPurchaseResult> results = new CopyOnWriteArrayList<>();
        volatile MRGSBankProductsResponse products;

        @Override
        public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
            products = response;
            events.add("products");
        }

        @Override
        public void onReceiveProductsError(MRGSBankProductsResponse response) {
            products = response;
            events.add("productsError");
        }

        @Override
        public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
            add("success", result);
        }

        @Override
        public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
            add("failed", result);
        }

        @Override
        public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
            add("cancelled", result);
        }

        @Override
        public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
            add("pending", result);
        }

        @Override
        public void onTransactionsRestoreCompleted() {
            events.add("restored");
        }

        private void add(String event, MRGSBankPurchaseResult result) {
            results.add(result);
            events.add(event + ":" + result.getProductId());
        }

        /** Waits for the next purchase result and returns it with its event name. */
        MRGSBankPurchaseResult next(String event) throws InterruptedException {
            int seen = results.size();
            await(event, () -> results.size() > seen);
            MRGSBankPurchaseResult result = results.get(seen);
            assertEquals(event + ":" + result.getProductId(), events.get(events.size() - 1));
            return result;
        }
    }

    /** The Play Store's purchase screen opens: the library answers the launch with OK, and the outcome comes later as an update. */
    @Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
    public static class PlayStoreScreen {
        static volatile BillingFlowParams opened;

        @Implementation
        protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            opened = params;
            return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        }
    }

    private Delegate delegate;
    private GoogleBilling google;

    @Before
    public void useBilling() {
        delegate = new Delegate();
        MRGSBilling.getInstance().setDelegate(delegate);
        google = ((BillingWrapper) MRGSBilling.getInstance()).getBase();
    }

    private static ProductDetails details(String sku, String type, long micros) throws Exception {
        JSONObject offer = new JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", "USD")
                .put("formattedPrice", "$" + micros / 1_000_000.0).put("offerIdToken", "offer-" + sku);
        JSONObject json = new JSONObject().put("productId", sku).put("type", type).put("title", sku)
                .put("name", sku).put("description", sku).put("oneTimePurchaseOfferDetails", offer);
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(json.toString());
    }

    /** The store's answer to a products query: the products it knows of those requested. */
    private void storeAnswers(MRGSBankProductsRequest request, GoogleProduct... known) {
        List<GoogleProduct> list = new ArrayList<>();
        Collections.addAll(list, known);
        new ProductsCallback(google, request.getItems()).onSuccess(list);
    }

    private void loadProducts() throws Exception {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add("gems_100", "cons");
        request.add("premium", "noncons");
        storeAnswers(request, new GoogleProduct(details("gems_100", "inapp", 990_000), "cons"),
                new GoogleProduct(details("premium", "inapp", 4_990_000), "noncons"));
        await("the products response", () -> delegate.events.contains("products"));
    }

    /** A purchase as the store reports it; signed by the store (paid) or not. */
    private Purchase purchase(String sku, int state, boolean acknowledged, boolean paid) throws Exception {
        String json = new JSONObject().put("orderId", "GPA.3300-" + orders.incrementAndGet())
                .put("packageName", app.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state)
                .put("purchaseToken", "token-" + orders.get()).put("quantity", 1)
                .put("acknowledged", acknowledged).toString();
        String signature = backend.billing.signAsPlayStore(paid ? json : json.replace(sku, "other"));
        return new Purchase(json, signature);
    }

    private void storeUpdates(int code, Purchase... purchases) {
        BillingResult result = BillingResult.newBuilder().setResponseCode(code).build();
        google.onPurchasesUpdated(result, purchases.length == 0 ? null : java.util.Arrays.asList(purchases));
    }

    /** Job 1: on the Android platform the module puts the Google Play backend behind the facade. */
    @Test
    public void moduleStartsThePlayBackend() {
        assertNotNull(google);
        assertEquals("google", MRGSBilling.getInstance().getBillingName());
    }

    /** Job 2: the catalogue comes from the store; SKUs the store doesn't know are invalid. */
    @Test
    public void productsComeFromTheStore() throws Exception {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add("gems_500", "cons");
        MRGSBilling.getInstance().requestProductsInfo(request);
        await("the store's answer", () -> delegate.products != null);
        assertTrue(delegate.products.isError());

        request.add("gems_1000", "cons");
        storeAnswers(request, new GoogleProduct(details("gems_500", "inapp", 2_990_000), "cons"));
        await("the products response", () -> delegate.events.contains("products"));
        assertEquals(Collections.singletonList("gems_1000"), delegate.products.getInvalidItems());
        assertEquals("$2.99", MRGSBilling.getInstance().getProductInfo("gems_500").getPrice());
        assertNull(MRGSBilling.getInstance().getProductInfo("gems_1000"));
    }

    /** Job 3: a purchase is reported only after the server validated what the store sold. */
    @Test
    public void purchaseIsValidatedByTheServer() throws Exception {
        foreground();
        MRGSUsers.getInstance().setUserId("player-1");
        loadProducts();

        // The store's flow can't start: the library refuses it and also reports it as a failed
        // update, which names no product.
        MRGSBilling.getInstance().buyItem("premium", "chest-7");
        await("the store's refusal", () -> delegate.events.contains("failed:premium")
                && delegate.events.contains("failed:unknown"));

        Purchase paid = purchase("premium", 0, true, true);
        storeUpdates(BillingResponseCode.OK, paid);
        MRGSBankPurchaseResult result = delegate.next("success");
        assertEquals(paid.getOrderId(), result.getTransaction().getTransactionId());
        assertEquals(4.99, result.getTransaction().getUsd(), 0.001);
        assertEquals("player-1", backend.billing.validatedOrders.get(paid.getOrderId()));
    }

    /** Job 3's rules: the checks before the store, and each way past it that must not pay out. */
    @Test
    public void purchaseChecksAndFailures() throws Exception {
        foreground();
        MRGSUsers.getInstance().setUserId("player-2");
        loadProducts();
        MRGSBilling billing = MRGSBilling.getInstance();

        billing.buyItem("not_loaded");
        assertEquals(1, delegate.next("failed").getError().getErrorCode());
        billing.buyItem("gems_100", new String(new char[256]).replace('\0', 'x'));
        assertTrue(delegate.next("failed").getError().getErrorText().contains("developerPayload"));

        Purchase forged = purchase("premium", 0, true, false);
        storeUpdates(BillingResponseCode.OK, forged);
        assertTrue(delegate.next("failed").getError().getErrorText().contains("not signed"));
        Purchase unpaid = purchase("premium", 1, true, true);
        storeUpdates(BillingResponseCode.OK, unpaid);
        assertTrue(delegate.next("failed").getError().getErrorText().contains("not paid"));
        assertFalse(backend.billing.validatedOrders.containsKey(forged.getOrderId()));

        // A validated consumable is then consumed at the store, which isn't there.
        Purchase gems = purchase("gems_100", 0, false, true);
        storeUpdates(BillingResponseCode.OK, gems);
        MRGSBankPurchaseResult consume = delegate.next("failed");
        assertTrue(consume.getError().getErrorText().contains("consumeAsync"));
        assertTrue(backend.billing.validatedOrders.containsKey(gems.getOrderId()));

        storeUpdates(BillingResponseCode.OK, purchase("gems_100", 4, false, true));
        delegate.next("pending");
        storeUpdates(BillingResponseCode.USER_CANCELED);
        delegate.next("cancelled");
    }

    /** Job 3's cancel: the player closes the store's purchase screen; the game's payload comes back with the cancel. */
    @Test
    @Config(shadows = PlayStoreScreen.class)
    public void cancelReturnsTheGamesPayload() throws Exception {
        PlayStoreScreen.opened = null;
        foreground();
        MRGSUsers.getInstance().setUserId("player-3");
        loadProducts();
        MRGSBilling.getInstance().buyItem("premium", "chest-9");
        await("the store's purchase screen", () -> PlayStoreScreen.opened != null);
        storeUpdates(BillingResponseCode.USER_CANCELED);
        assertEquals("chest-9", delegate.next("cancelled").getDeveloperPayload());
    }

    /** Job 4: restore, by call and after each products response when auto-restore is on. */
    @Test
    public void restoreCompletes() throws Exception {
        MRGSBilling.getInstance().autoRestoreTransactions(true);
        loadProducts();
        await("the auto-restore", () -> delegate.events.contains("restored"));
        MRGSBilling.getInstance().autoRestoreTransactions(false);

        delegate.events.clear();
        MRGSBilling.getInstance().restoreTransaction();
        await("the restore", () -> delegate.events.contains("restored"));
    }

    /** Job 5: availability, store country and the store's own pages, without a store. */
    @Test
    public void storeFeaturesWithoutAStore() throws Exception {
        Activity activity = foreground().get();
        MRGSBilling billing = MRGSBilling.getInstance();
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(app, available::set);
        await("availability", () -> available.get() != null);
        assertFalse(available.get());
        assertFalse(billing.isBillingAvailable(app));

        AtomicReference<String[]> country = new AtomicReference<>();
        billing.getCountryCode(code -> country.set(new String[]{code}));
        await("the country code", () -> country.get() != null);
        assertNull(country.get()[0]);

        billing.openSubscriptionManager(activity);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + app.getPackageName(),
                page.getDataString());
        billing.redeemPromoCode("SPRING-2026");
        assertEquals("https://play.google.com/redeem?code=SPRING-2026",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
