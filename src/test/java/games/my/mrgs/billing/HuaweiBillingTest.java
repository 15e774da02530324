package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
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

import java.util.List;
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
        IapClient.products.add(new ProductInfo("no_ads", IapClient.PriceType.IN_APP_NONCONSUMABLE, "No ads", "No ads", 2990000, "USD"));
        billing = start(MRGSPlatform.HUAWEI);
    }

    /** HMS goes, the user pays nothing again, and what the test paid for is used up. */
    @After
    public void noHms() throws Exception {
        HuaweiApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        IapClient.payment = (productId, priceType) -> null;
        for (int type = 0; type < 3; type++) {
            for (String data : owned(type).getInAppPurchaseDataList()) {
                ConsumeOwnedPurchaseReq consume = new ConsumeOwnedPurchaseReq();
                consume.setPurchaseToken(new InAppPurchaseData(data).getPurchaseToken());
                Iap.getIapClient(app).consumeOwnedPurchase(consume);
            }
        }
    }

    private OwnedPurchasesResult owned(int priceType) {
        OwnedPurchasesReq request = new OwnedPurchasesReq();
        request.setPriceType(priceType);
        return Iap.getIapClient(app).obtainOwnedPurchases(request).getResult();
    }

    /** The user pays with the given order id; the HMS purchase screen's answer goes to the proxy activity. */
    private void buyPaid(String sku, String orderId) throws Exception {
        IapClient.payment = (productId, priceType) -> orderId;
        MRGSUsers.getInstance().setUserId("huawei-player");
        billing.buyItem(sku, "order-8");
        await("the proxy activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<HuaweiBillingProxyActivity> proxy = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult screen = shadowOf(proxy.get()).getNextStartedActivityForResult();
        shadowOf(proxy.get()).receiveResult(screen.intent, Activity.RESULT_OK, IapClient.purchaseScreenResult(screen.intent));
        proxy.pause().stop().destroy();
    }

    /** Job: the catalogue is HMS IAP's; a product it doesn't know is reported invalid. */
    @Test
    public void productsFromHmsIap() throws Exception {
        loadProducts("cons", "gems_100", "gems_old");
        assertEquals("huawei", billing.getBillingName());
        assertEquals("gems_100", delegate.products.get(0).getValidItems().get(0).getSku());
        assertEquals("gems_old", delegate.products.get(0).getInvalidItems().get(0));
    }

    /** Job buy: the purchase screen runs through HuaweiBillingProxyActivity; closing it is a cancel. */
    @Test
    public void aPurchaseGoesThroughTheProxyActivity() throws Exception {
        foreground();
        loadProducts("cons", "gems_100", "gems_old");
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
        loadProducts("cons", "gems_100", "gems_old");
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

    /** Jobs buy, validation and consume: a paid purchase's receipt is checked by the server, then consumed, then reported. */
    @Test
    public void aPaidPurchaseIsValidatedThenConsumed() throws Exception {
        foreground();
        loadProducts("cons", "gems_100", "gems_old");
        int mark = backend.received.size();
        buyPaid("gems_100", "hms-order-1");
        await("the success", () -> !delegate.succeeded.isEmpty());
        MRGSBillingEntities.MRGSBankPurchaseResult result = delegate.succeeded.get(0);
        assertEquals("gems_100", result.getProductId());
        assertEquals("hms-order-1", result.getTransaction().getTransactionId());
        assertEquals("order-8", result.getDeveloperPayload());
        List<backend.MrgsBackend.Received> checks = since(mark, "BankCheckReceipt");
        assertEquals(1, checks.size());
        assertEquals("hms-order-1", checks.get(0).json().getJSONObject("POST").getString("transactionId"));
        assertTrue(owned(IapClient.PriceType.IN_APP_CONSUMABLE).getItemList().isEmpty());
        assertTrue(delegate.failed.isEmpty());
    }

    /** Job validation: a receipt the server rejects (no order id) is a failed purchase (code 5), and nothing is consumed. */
    @Test
    public void aReceiptTheServerRejectsIsAFailedPurchase() throws Exception {
        foreground();
        loadProducts("cons", "gems_100", "gems_old");
        buyPaid("gems_100", "");
        await("the failure", () -> !delegate.failed.isEmpty());
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, delegate.failed.get(0).getError().getErrorCode());
        assertEquals("gems_100", delegate.failed.get(0).getProductId());
        assertEquals(1, owned(IapClient.PriceType.IN_APP_CONSUMABLE).getItemList().size());
        assertTrue(delegate.succeeded.isEmpty());
    }

    /** Job restore: a validated non-consumable stays owned and comes back, then the restore completes. */
    @Test
    public void restoreBringsBackTheOwnedNonConsumable() throws Exception {
        foreground();
        loadProducts("noncons", "no_ads");
        buyPaid("no_ads", "hms-order-2");
        await("the purchase", () -> delegate.succeeded.size() == 1);
        billing.restoreTransaction();
        await("the restore", () -> delegate.restores.get() == 1);
        assertEquals(2, delegate.succeeded.size());
        assertEquals("hms-order-2", delegate.succeeded.get(1).getTransaction().getTransactionId());
        assertTrue(delegate.failed.isEmpty());
    }
}
