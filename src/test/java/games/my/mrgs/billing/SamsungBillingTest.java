package games.my.mrgs.billing;

import android.content.pm.PackageInfo;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import backend.MrgsBackend;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SamsungBillingTest extends StoreBillingTestBase {
    private MRGSBilling billing;

    @Before
    public void galaxyStoreBuild() throws Exception {
        IapHelper.products.clear();
        IapHelper.products.add(new ProductVo("gems_100", "Gems", "100 gems", 0.99, "USD", "item"));
        IapHelper.owned.clear();
        billing = start(MRGSPlatform.SAMSUNG, MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.TEST));
    }

    @After
    public void cancellingSheet() {
        IapHelper.paymentSheet = (itemId, passThroughParam) -> null;
    }

    /** The user pays on the sheet; the store gives the purchase this payment id. */
    private void userPays(String paymentId) throws Exception {
        IapHelper.paymentSheet = (itemId, passThroughParam) ->
                new PurchaseVo(itemId, paymentId, "purchase-" + System.nanoTime(), "2026-01-02 03:04:05", passThroughParam);
        foreground();
        loadProducts("cons", "gems_100");
        MRGSUsers.getInstance().setUserId("samsung-player");
    }

    /** Jobs buy, validation, consume: a paid item is checked by the server, consumed, then reported bought. */
    @Test
    public void aPaidPurchaseIsValidatedConsumedAndReported() throws Exception {
        String paymentId = "pay-" + System.nanoTime();
        userPays(paymentId);
        int mark = backend.received.size();
        billing.buyItem("gems_100", "order-8");
        await("the purchase", () -> !delegate.succeeded.isEmpty());
        MRGSBillingEntities.MRGSBankPurchaseResult bought = delegate.succeeded.get(0);
        assertEquals("gems_100", bought.getProductId());
        assertEquals(paymentId, bought.getTransaction().getTransactionId());
        assertEquals("order-8", bought.getDeveloperPayload());
        MrgsBackend.Received check = since(mark, "BankCheckReceipt").get(0);
        assertEquals(paymentId, check.json().getJSONObject("POST").getString("transactionId"));
        assertEquals("samsung", check.json().getJSONObject("POST").getString("billing"));
        await("the consume", IapHelper.owned::isEmpty);
        assertTrue(delegate.failed.isEmpty());
    }

    /** Jobs: the store's operation mode is the params'; the catalogue is the store's. */
    @Test
    public void operationModeFromTheParamsAndProductsFromTheStore() throws Exception {
        assertEquals(HelperDefine.OperationMode.OPERATION_MODE_TEST, IapHelper.getInstance(app).getOperationMode());
        assertEquals("samsung", billing.getBillingName());
        loadProducts("cons", "gems_100");
        assertEquals("gems_100", delegate.products.get(0).getValidItems().get(0).getSku());
        assertNotNull(billing.getProductInfo("gems_100"));
    }

    /** Job restore: a paid item the server could not check stays owned; a restore checks it, reports it, then ends. */
    @Test
    public void aPaidItemLeftOwnedComesBackOnRestore() throws Exception {
        userPays("pay-" + System.nanoTime());
        backend.failNext("BankCheckReceipt", 400);
        billing.buyItem("gems_100", "order-9");
        await("the unreachable check", () -> !delegate.failed.isEmpty());
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable, delegate.failed.get(0).getError().getErrorCode());
        assertEquals(1, IapHelper.owned.size());

        billing.restoreTransaction();
        await("the end of the restore", () -> delegate.restores.get() == 1);
        assertEquals("the item comes first", 1, delegate.succeeded.size());
        assertEquals("order-9", delegate.succeeded.get(0).getDeveloperPayload());
        await("the consume", IapHelper.owned::isEmpty);
    }

    /** Validation errors: a purchase with no payment id fails on the device; restored, the server refuses it (code 5). */
    @Test
    public void aReceiptTheServerRefusesIsAFailedPurchase() throws Exception {
        userPays("");
        billing.buyItem("gems_100", "order-10");
        await("the device's refusal", () -> !delegate.failed.isEmpty());
        assertEquals(3, delegate.failed.get(0).getError().getErrorCode());

        billing.restoreTransaction();
        await("the end of the restore", () -> delegate.restores.get() == 1);
        assertEquals(2, delegate.failed.size());
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, delegate.failed.get(1).getError().getErrorCode());
        assertTrue(delegate.succeeded.isEmpty());
    }

    /** Job buy: the payment sheet's cancel reaches the game as a cancelled purchase; nothing is paid. */
    @Test
    public void aPaymentEndsCancelled() throws Exception {
        foreground();
        loadProducts("cons", "gems_100");
        MRGSUsers.getInstance().setUserId("samsung-player");
        billing.buyItem("gems_100", "order-7");
        await("the cancel", () -> !delegate.cancelled.isEmpty());
        assertEquals("gems_100", delegate.cancelled.get(0).getProductId());
        assertEquals("order-7", delegate.cancelled.get(0).getDeveloperPayload());
        assertTrue(delegate.succeeded.isEmpty());
    }

    /** Job availability: billing is there when the Galaxy Store is installed. */
    @Test
    public void availableWithTheGalaxyStore() {
        assertFalse(billing.isBillingAvailable(app));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        shadowOf(app.getPackageManager()).installPackage(store);
        assertTrue(billing.isBillingAvailable(app));
    }
}
