package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.RequestId;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Amazon Appstore SDK is the real one; this device has no Appstore, so the SDK's requests end
 * in its own failure, and the test plays the Appstore's product answer. The SDK's classes carry no
 * stack map frames, which Robolectric's instrumentation computes.
 */
@Config(instrumentedPackages = "com.amazon")
public class AmazonBillingTest extends StoreBillingTestBase {
    private MRGSBilling billing;

    @Before
    public void amazonBuild() throws Exception {
        billing = start(MRGSPlatform.AMAZON);
    }

    /** The Appstore's answer to a product request. */
    private void appstoreAnswersProducts() {
        Product gems = new ProductBuilder().setSku("gems_100").setProductType(ProductType.CONSUMABLE)
                .setTitle("Gems").setDescription("100 gems").setPrice("$0.99").setSmallIconUrl("").build();
        ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(Collections.singletonMap("gems_100", gems))
                .setUnavailableSkus(Collections.singleton("gems_old")).build();
        ((AmazonBilling) ((BillingWrapper) billing).getBase()).onProductDataResponse(response);
    }

    /** Jobs: products are the Appstore's, unknown ones invalid; billing is there with the SDK. */
    @Test
    public void productsFromTheAppstore() throws Exception {
        assertEquals("amazon", billing.getBillingName());
        assertTrue(billing.isBillingAvailable(app));
        billing.requestProductsInfo(request("cons", "gems_100", "gems_old"));
        appstoreAnswersProducts();
        await("the products", () -> !delegate.products.isEmpty());
        assertEquals("gems_100", delegate.products.get(0).getValidItems().get(0).getSku());
        assertEquals("$0.99", billing.getProductInfo("gems_100").getPrice());
        assertEquals("gems_old", delegate.products.get(0).getInvalidItems().get(0));
    }

    /** Job buy: with no Appstore on the device the purchase fails; nothing is paid. */
    @Test
    public void aPurchaseFailsWithoutTheAppstore() throws Exception {
        foreground();
        appstoreAnswersProducts();
        MRGSUsers.getInstance().setUserId("amazon-player");
        long t = System.currentTimeMillis();
        billing.buyItem("gems_100", "order-10");
        assertTrue("timed out", com.britebex.tacticool.androidtacticoolhelper.MrgsHost.await(() -> !delegate.failed.isEmpty(), 60000));
        System.out.println("AMAZON FAIL AFTER " + (System.currentTimeMillis() - t) + " " + delegate.failed.get(0).getError());
        assertEquals("gems_100", delegate.failed.get(0).getProductId());
        assertTrue(delegate.succeeded.isEmpty());
    }

    /** Job subscription manager: Amazon's memberships and subscriptions page. */
    @Test
    public void subscriptionManagerOpensAmazonsPage() {
        Activity activity = foreground().get();
        billing.openSubscriptionManager(activity);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.amazon.com/yourmembershipsandsubscriptions", page.getDataString());
    }
}
