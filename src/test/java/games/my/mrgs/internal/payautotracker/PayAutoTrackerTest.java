package games.my.mrgs.internal.payautotracker;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MrgsTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PayAutoTrackerTest extends MrgsTestBase {
    private static final String PATH = "payments/autotracking/google";

    /**
     * Job 7: on each return to the app the tracker sends the store's owned purchases with their
     * products' details. A receipt the server did not take is kept and goes again, also once the
     * store no longer lists it (consumed); a validated one is not sent again.
     */
    @Test
    public void ownedPurchasesAreSentOnResume() throws Exception {
        PlayStore store = new PlayStore();
        store.catalogue.add(details("gems_100", 1990000L));
        store.catalogue.add(details("no_ads", 4990000L));
        Purchase gems = purchase("GPA.1", "gems_100", "token-gems");
        Purchase noAds = purchase("GPA.2", "no_ads", "token-no-ads");
        Purchase moreGems = purchase("GPA.3", "gems_100", "token-more-gems");

        // MRGService starts once per process while each test has its own Application: the tracker
        // gets this one's activities, as the game's single Application gives them.
        Object adapter = field(field(MRGService.getInstance(), "purchaseTracker"), "tracker");
        Field client = adapter.getClass().getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(adapter, store);
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) field(adapter, "lifecycleCallbacks"));
        ActivityController<?> c = foreground();
        await("the tracker to start", () -> !((AtomicBoolean) field(adapter, "started")).get());
        c = returnToApp(c, store);

        int mark = backend.received.size();
        store.owned.add(noAds);
        store.owned.add(gems);
        backend.failNext(PATH, 400);
        c = returnToApp(c, store);
        await("the first report", () -> since(mark, PATH).size() == 1);
        assertEquals(Set.of(id(noAds), id(gems)), ids(since(mark, PATH).get(0).json()));

        store.owned.remove(gems);
        c = returnToApp(c, store);
        await("the kept receipts", () -> backend.payTracker.receipts.size() == 2);
        assertEquals(Set.of(id(noAds), id(gems)), ids(since(mark, PATH).get(1).json()));
        JSONObject product = backend.payTracker.receipts.get(id(gems)).getJSONArray("products").getJSONObject(0);
        assertEquals("gems_100", product.getString("productId"));
        assertEquals(1990000L, product.getJSONArray("oneTimePurchaseOfferDetails").getJSONObject(0).getLong("priceAmountMicros"));

        store.owned.add(moreGems);
        returnToApp(c, store);
        await("the new purchase", () -> since(mark, PATH).size() == 3);
        assertEquals(Set.of(id(moreGems)), ids(since(mark, PATH).get(2).json()));
    }

    /** Leaves the app for a second and comes back; waits until the store was asked again. */
    private ActivityController<?> returnToApp(ActivityController<?> c, PlayStore store) throws InterruptedException {
        int asked = store.queries.get();
        background(c);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActivityController<?> next = foreground();
        await("the store query", () -> store.queries.get() >= asked + 2);
        return next;
    }

    private static Set<String> ids(JSONObject request) throws Exception {
        Set<String> ids = new HashSet<>();
        JSONArray receipts = request.getJSONArray("receipts");
        for (int i = 0; i < receipts.length(); i++) {
            ids.add(receipts.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static String id(Purchase purchase) {
        return MRGSUtils.hashString(purchase.getPurchaseToken());
    }

    /** A paid purchase as the store hands it over (only the test makes one). */
    private static Purchase purchase(String orderId, String productId, String token) throws Exception {
        return new Purchase(new JSONObject().put("orderId", orderId).put("packageName", "com.britebex.tacticool")
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).put("quantity", 1).put("acknowledged", true).toString(), "signature-" + orderId);
    }

    private static ProductDetails details(String productId, long micros) throws Exception {
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(new JSONObject().put("productId", productId).put("type", "inapp").put("title", productId)
                .put("name", productId).put("description", productId).put("oneTimePurchaseOfferDetails", new JSONObject()
                        .put("formattedPrice", micros / 1e6 + " USD").put("priceAmountMicros", micros).put("priceCurrencyCode", "USD"))
                .toString());
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's Play Store: owns what the test bought, knows the catalogue's products. */
    private static final class PlayStore extends BillingClient {
        final List<Purchase> owned = new CopyOnWriteArrayList<>();
        final List<ProductDetails> catalogue = new ArrayList<>();
        final AtomicInteger queries = new AtomicInteger();

        private static BillingResult ok() {
            return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            listener.onBillingSetupFinished(ok());
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // zza() is the params' product type; the test's purchases are all in-app ones.
            List<Purchase> answer = BillingClient.ProductType.INAPP.equals(params.zza()) ? new ArrayList<>(owned) : new ArrayList<>();
            queries.incrementAndGet();
            listener.onQueryPurchasesResponse(ok(), answer);
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            listener.onProductDetailsResponse(ok(), QueryProductDetailsResult.create(catalogue, new ArrayList<>()));
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override
        public void endConnection() {
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
            throw new UnsupportedOperationException();
        }
    }
}
