package games.my.mrgs.billing;

import android.app.Activity;

import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseClient;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OneStoreBillingTest extends StoreBillingTestBase {
    private MRGSBilling billing;

    @Before
    public void oneStoreBuild() throws Exception {
        PurchaseClient.products.clear();
        PurchaseClient.products.add(new ProductDetail("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"price\":\"1100\",\"priceAmountMicros\":\"1100000000\",\"priceCurrencyCode\":\"KRW\"}"));
        billing = start(MRGSPlatform.ONESTORE);
        // A request made while the client is still connecting can miss the queue it is drained from.
        await("connected", () -> billing.isBillingAvailable(app));
    }

    private void loadProducts() throws InterruptedException {
        billing.requestProductsInfo(request("cons", "gems_100", "gems_old"));
        await("the products", () -> !delegate.products.isEmpty());
    }

    /** Job: the catalogue is ONE store's; a product it doesn't know is reported invalid. */
    @Test
    public void productsFromOneStore() throws Exception {
        loadProducts();
        assertEquals("onestore", billing.getBillingName());
        assertTrue(billing.isBillingAvailable(app));
        assertEquals("gems_100", delegate.products.get(0).getValidItems().get(0).getSku());
        assertEquals("gems_old", delegate.products.get(0).getInvalidItems().get(0));
    }

    /** Job buy: ONE store's purchase flow ends cancelled; nothing is paid. */
    @Test
    public void aPurchaseEndsCancelled() throws Exception {
        foreground();
        loadProducts();
        MRGSUsers.getInstance().setUserId("onestore-player");
        billing.buyItem("gems_100", "order-9");
        await("the cancel", () -> !delegate.cancelled.isEmpty());
        assertEquals("gems_100", delegate.cancelled.get(0).getProductId());
        assertTrue(delegate.succeeded.isEmpty());
    }

    /** Job subscription manager: ONE store's subscription screen is opened. */
    @Test
    public void subscriptionManagerOpensTheStoreScreen() throws Exception {
        Activity activity = foreground().get();
        billing.openSubscriptionManager(activity);
        assertEquals(PurchaseClient.ACTION_MANAGE_SUBSCRIPTION, shadowOf(app).getNextStartedActivity().getAction());
    }
}
