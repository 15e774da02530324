package games.my.mrgs.billing;

import android.content.pm.PackageInfo;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;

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
        billing = start(MRGSPlatform.SAMSUNG, MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.TEST));
    }

    /** Jobs: the store's operation mode is the params'; the catalogue is the store's. */
    @Test
    public void operationModeFromTheParamsAndProductsFromTheStore() throws Exception {
        assertEquals(HelperDefine.OperationMode.OPERATION_MODE_TEST, IapHelper.getInstance(app).getOperationMode());
        assertEquals("samsung", billing.getBillingName());
        billing.requestProductsInfo(request("cons", "gems_100"));
        await("the products", () -> !delegate.products.isEmpty());
        assertEquals("gems_100", delegate.products.get(0).getValidItems().get(0).getSku());
        assertNotNull(billing.getProductInfo("gems_100"));
    }

    /** Job buy: the payment sheet's cancel reaches the game as a cancelled purchase; nothing is paid. */
    @Test
    public void aPaymentEndsCancelled() throws Exception {
        foreground();
        billing.requestProductsInfo(request("cons", "gems_100"));
        await("the products", () -> !delegate.products.isEmpty());
        MRGSUsers.getInstance().setUserId("samsung-player");
        billing.buyItem("gems_100", "order-7");
        await("the cancel", () -> !delegate.cancelled.isEmpty());
        assertEquals("gems_100", delegate.cancelled.get(0).getProductId());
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
