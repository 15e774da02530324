package games.my.mrgs.billing;

import android.app.Activity;

import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseClient;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OneStoreBillingTest extends StoreBillingTestBase {
    private static final PurchaseClient.PaymentStep UNPAID = PurchaseClient.paymentStep;
    private static final AtomicInteger orders = new AtomicInteger();
    private MRGSBilling billing;

    @Before
    public void oneStoreBuild() throws Exception {
        PurchaseClient.products.clear();
        PurchaseClient.owned.clear();
        PurchaseClient.products.add(new ProductDetail("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"price\":\"1100\",\"priceAmountMicros\":\"1100000000\",\"priceCurrencyCode\":\"KRW\"}"));
        PurchaseClient.products.add(new ProductDetail("{\"productId\":\"no_ads\",\"type\":\"inapp\",\"title\":\"No ads\","
                + "\"price\":\"5500\",\"priceAmountMicros\":\"5500000000\",\"priceCurrencyCode\":\"KRW\"}"));
        billing = start(MRGSPlatform.ONESTORE);
        // A request made while the client is still connecting can miss the queue it is drained from.
        await("connected", () -> billing.isBillingAvailable(app));
    }

    @After
    public void unpaid() {
        PurchaseClient.paymentStep = UNPAID;
    }

    /** The test's user pays: the store gives each payment a new order id. */
    private static void paying() {
        PurchaseClient.paymentStep = params -> "ONE-" + System.nanoTime() + "-" + orders.incrementAndGet();
    }

    /** Job: the catalogue is ONE store's; a product it doesn't know is reported invalid. */
    @Test
    public void productsFromOneStore() throws Exception {
        loadProducts("cons", "gems_100", "gems_old");
        assertEquals("onestore", billing.getBillingName());
        assertTrue(billing.isBillingAvailable(app));
        assertEquals("gems_100", delegate.products.get(0).getValidItems().get(0).getSku());
        assertEquals("gems_old", delegate.products.get(0).getInvalidItems().get(0));
    }

    /** Job buy: ONE store's purchase flow ends cancelled; nothing is paid. */
    @Test
    public void aPurchaseEndsCancelled() throws Exception {
        foreground();
        loadProducts("cons", "gems_100", "gems_old");
        MRGSUsers.getInstance().setUserId("onestore-player");
        billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("gems_100"));
        await("the cancel", () -> !delegate.cancelled.isEmpty());
        assertEquals("gems_100", delegate.cancelled.get(0).getProductId());
        assertEquals("", delegate.cancelled.get(0).getDeveloperPayload());
        assertTrue(delegate.succeeded.isEmpty());
    }

    /** Jobs buy, validation, consume: a paid purchase is checked by the server, consumed, then reported. */
    @Test
    public void aPaidPurchaseIsValidatedConsumedAndReported() throws Exception {
        foreground();
        loadProducts("cons", "gems_100", "gems_old");
        MRGSUsers.getInstance().setUserId("onestore-player");
        paying();
        int mark = backend.received.size();
        billing.buyItem("gems_100", "order-9");
        await("the success", () -> !delegate.succeeded.isEmpty());
        JSONObject check = new JSONObject(since(mark, "BankCheckReceipt").get(0).body).getJSONObject("POST");
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.succeeded.get(0);
        assertEquals("gems_100", result.getProductId());
        assertEquals("order-9", result.getDeveloperPayload());
        assertEquals(check.getString("transactionId"), result.getTransaction().getTransactionId());
        assertEquals("onestore", check.getString("billing"));
        assertTrue(PurchaseClient.owned.isEmpty());
        assertTrue(delegate.failed.isEmpty());
    }

    /** Job buy, its errors: the server's refusal and a payload over 200 bytes reach the game as failures. */
    @Test
    public void refusedPurchasesReachTheGameAsFailures() throws Exception {
        foreground();
        loadProducts("cons", "gems_100", "gems_old");
        MRGSUsers.getInstance().setUserId("onestore-player");
        PurchaseClient.paymentStep = params -> "";
        billing.buyItem("gems_100", "order-10");
        await("the refusal", () -> !delegate.failed.isEmpty());
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, delegate.failed.get(0).getError().getErrorCode());
        assertEquals("gems_100", delegate.failed.get(0).getProductId());
        assertEquals(1, PurchaseClient.owned.size());

        paying();
        billing.buyItem("gems_100", new String(new char[201]).replace('\0', 'x'));
        await("the payload's refusal", () -> delegate.failed.size() == 2);
        assertEquals(1, PurchaseClient.owned.size());
        assertTrue(delegate.succeeded.isEmpty());
    }

    /** Job restore, its errors: a paid item whose check failed stays owned; after a restart a restore that can't
     * reach the server reports the failure and ends, and the next one checks, consumes and reports it. */
    @Test
    public void aPaidItemLeftOwnedComesBackOnRestore() throws Exception {
        foreground();
        loadProducts("cons", "gems_100", "gems_old");
        MRGSUsers.getInstance().setUserId("onestore-player");
        paying();
        backend.failNext("BankCheckReceipt", 400);
        billing.buyItem("gems_100", "order-11");
        await("the unreachable check", () -> !delegate.failed.isEmpty());
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable, delegate.failed.get(0).getError().getErrorCode());
        assertEquals(1, PurchaseClient.owned.size());

        billing = start(MRGSPlatform.ONESTORE);
        billing.requestProductsInfo(request("cons", "gems_100"));
        await("the products again", () -> delegate.products.size() == 2);
        backend.failNext("BankCheckReceipt", 400);
        billing.restoreTransaction();
        await("the failed restore", () -> delegate.restores.get() == 1);
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable, delegate.failed.get(1).getError().getErrorCode());

        billing.restoreTransaction();
        await("the restore", () -> delegate.restores.get() == 2);
        assertEquals("gems_100", delegate.succeeded.get(0).getProductId());
        assertTrue(PurchaseClient.owned.isEmpty());
    }

    /** Job restore: a paid non-consumable stays owned and comes back, then the restore completes. */
    @Test
    public void restoreReturnsTheOwnedNonConsumable() throws Exception {
        foreground();
        loadProducts("noncons", "no_ads");
        MRGSUsers.getInstance().setUserId("onestore-player");
        paying();
        billing.buyItem("no_ads", "");
        await("the success", () -> delegate.succeeded.size() == 1);
        billing.restoreTransaction();
        await("the restore", () -> delegate.restores.get() == 1);
        assertEquals(2, delegate.succeeded.size());
        assertEquals("no_ads", delegate.succeeded.get(1).getProductId());
        assertEquals(delegate.succeeded.get(0).getTransaction().getTransactionId(),
                delegate.succeeded.get(1).getTransaction().getTransactionId());
        assertEquals(1, PurchaseClient.owned.size());
    }

    /** Job subscription manager: ONE store's subscription screen is opened. */
    @Test
    public void subscriptionManagerOpensTheStoreScreen() throws Exception {
        Activity activity = foreground().get();
        billing.openSubscriptionManager(activity);
        assertEquals(PurchaseClient.ACTION_MANAGE_SUBSCRIPTION, shadowOf(app).getNextStartedActivity().getAction());
    }
}
