package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HuaweiBillingTest extends StoreBillingTestBase {
    private MRGSBilling billing;

    @Before
    public void huaweiDevice() throws Exception {
        HuaweiApiAvailability.setStatus(ConnectionResult.SUCCESS);
        IapClient.products.clear();
        IapClient.products.add(new ProductInfo("gems_100", IapClient.PriceType.IN_APP_CONSUMABLE, "Gems", "100 gems", 990000, "USD"));
        billing = start(MRGSPlatform.HUAWEI);
    }

    @After
    public void noHms() {
        HuaweiApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
    }

    private void loadProducts() throws InterruptedException {
        billing.requestProductsInfo(request("cons", "gems_100", "gems_old"));
        await("the products", () -> !delegate.products.isEmpty());
    }

    /** Job: the catalogue is HMS IAP's; a product it doesn't know is reported invalid. */
    @Test
    public void productsFromHmsIap() throws Exception {
        loadProducts();
        assertEquals("huawei", billing.getBillingName());
        assertEquals("gems_100", delegate.products.get(0).getValidItems().get(0).getSku());
        assertEquals("gems_old", delegate.products.get(0).getInvalidItems().get(0));
    }

    /** Job buy: the purchase screen runs through HuaweiBillingProxyActivity; closing it is a cancel. */
    @Test
    public void aPurchaseGoesThroughTheProxyActivity() throws Exception {
        foreground();
        loadProducts();
        MRGSUsers.getInstance().setUserId("huawei-player");
        billing.buyItem("gems_100", "order-8");
        await("the proxy activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(HuaweiBillingProxyActivity.class.getName(), proxyIntent.getComponent().getClassName());
        ActivityController<HuaweiBillingProxyActivity> proxy = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxyIntent).setup();
        ShadowActivity.IntentForResult screen = shadowOf(proxy.get()).getNextStartedActivityForResult();
        assertEquals(IapClient.ACTION_PAY, screen.intent.getAction());
        shadowOf(proxy.get()).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        await("the cancel", () -> !delegate.cancelled.isEmpty());
        assertEquals("gems_100", delegate.cancelled.get(0).getProductId());
        assertTrue(proxy.get().isFinishing());
        proxy.pause().stop().destroy();
        assertTrue(delegate.succeeded.isEmpty());
    }

    /** Jobs availability and restore: ready with HMS; a restore with nothing owned completes at once. */
    @Test
    public void availableWithHmsAndRestoreFindsNothing() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(app, available::set);
        await("the availability", () -> available.get() != null);
        assertTrue(available.get());
        loadProducts();
        billing.restoreTransaction();
        await("the restore", () -> delegate.restores.get() == 1);
        assertTrue(delegate.succeeded.isEmpty());

        HuaweiApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        wrapper.setBase(HuaweiBilling.newInstance());
        assertFalse(wrapper.isBillingAvailable(app));
    }

    /** Job subscription manager: HMS IAP's subscription screen (type 2) is opened. */
    @Test
    public void subscriptionManagerOpensTheHmsScreen() throws Exception {
        Activity activity = foreground().get();
        billing.openSubscriptionManager(activity);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IapClient.ACTION_MANAGE, screen.getAction());
        assertEquals(2, screen.getIntExtra("type", 0));
    }
}
