package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Amazon Appstore SDK is the real one; this device has no Appstore, so the test plays the
 * Appstore: it answers products, buys and the purchase history with the SDK's own builders, and
 * takes the app's buy, history and fulfilment calls (ShadowAppstore). The SDK's classes carry no
 * stack map frames, which Robolectric's instrumentation computes.
 */
@Config(instrumentedPackages = "com.amazon", shadows = AmazonBillingTest.ShadowAppstore.class)
public class AmazonBillingTest extends StoreBillingTestBase {
    private MRGSBilling billing;

    @Before
    public void amazonBuild() throws Exception {
        ShadowAppstore.fulfilled.clear();
        billing = start(MRGSPlatform.AMAZON);
    }

    private AmazonBilling store() {
        return (AmazonBilling) ((BillingWrapper) billing).getBase();
    }

    /** The Appstore's answer to a product request. */
    private void appstoreAnswersProducts() {
        Map<String, Product> products = new LinkedHashMap<>();
        products.put("gems_100", new ProductBuilder().setSku("gems_100").setProductType(ProductType.CONSUMABLE)
                .setTitle("Gems").setDescription("100 gems").setPrice("$0.99").setSmallIconUrl("").build());
        products.put("no_ads", new ProductBuilder().setSku("no_ads").setProductType(ProductType.ENTITLED)
                .setTitle("No ads").setDescription("No ads").setPrice("$2.99").setSmallIconUrl("").build());
        ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(products)
                .setUnavailableSkus(Collections.singleton("gems_old")).build();
        store().onProductDataResponse(response);
    }

    private static final UserData appstoreUser = new UserDataBuilder().setUserId("amzn-1").setMarketplace("US").build();

    private static Receipt receipt(String receiptId, String sku, ProductType type) {
        return new ReceiptBuilder().setReceiptId(receiptId).setSku(sku).setProductType(type)
                .setPurchaseDate(new Date()).build();
    }

    /** The Appstore's answer to the buy the app started. */
    private void appstoreAnswersPurchase(PurchaseResponse.RequestStatus status, Receipt receipt) {
        store().onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(ShadowAppstore.purchase)
                .setRequestStatus(status).setUserData(appstoreUser).setReceipt(receipt).build());
    }

    /** A player with products, in the game. */
    private void readyToBuy() {
        foreground();
        appstoreAnswersProducts();
        MRGSUsers.getInstance().setUserId("amazon-player");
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

    /** Jobs buy, validation, consume: the Appstore's receipt is checked by the server, then fulfilled. */
    @Test
    public void aPaidBuyIsValidatedAndFulfilled() throws Exception {
        readyToBuy();
        billing.buyItem("gems_100", "order-10");
        appstoreAnswersPurchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("amzn-r-1", "gems_100", ProductType.CONSUMABLE));
        await("the paid purchase", () -> !delegate.succeeded.isEmpty());
        MRGSBillingEntities.MRGSBankPurchaseResult paid = delegate.succeeded.get(0);
        assertEquals("gems_100", paid.getProductId());
        assertEquals("order-10", paid.getDeveloperPayload());
        assertEquals("amzn-r-1", paid.getTransaction().getTransactionId());
        assertTrue(backend.received("BankCheckReceipt").stream().anyMatch(r -> r.body.contains("\"amzn-r-1\"")));
        assertEquals(Collections.singletonList("amzn-r-1"), ShadowAppstore.fulfilled);
        assertTrue(delegate.failed.isEmpty());
    }

    /** Job buy, its record: an entitlement the server validated is answered again without the server. */
    @Test
    public void aValidatedEntitlementIsAnsweredFromItsRecord() throws Exception {
        readyToBuy();
        Receipt entitlement = receipt("amzn-r-4", "no_ads", ProductType.ENTITLED);
        for (int answer = 1; answer <= 2; answer++) {
            billing.buyItem("no_ads");
            appstoreAnswersPurchase(PurchaseResponse.RequestStatus.SUCCESSFUL, entitlement);
            final int answers = answer;
            await("answer " + answer, () -> delegate.succeeded.size() == answers);
        }
        assertEquals("amzn-r-4", delegate.succeeded.get(1).getTransaction().getTransactionId());
        assertEquals(1, backend.received("BankCheckReceipt").stream().filter(r -> r.body.contains("\"amzn-r-4\"")).count());
    }

    /** Job buy, its record: a record stored before a restart outlives a restore that stores another one. */
    @Test
    public void aRecordOutlivesARestartAndARestore() throws Exception {
        readyToBuy();
        Receipt entitlement = receipt("amzn-r-5", "no_ads", ProductType.ENTITLED);
        billing.buyItem("no_ads");
        appstoreAnswersPurchase(PurchaseResponse.RequestStatus.SUCCESSFUL, entitlement);
        await("the first answer", () -> delegate.succeeded.size() == 1);

        billing = start(MRGSPlatform.AMAZON);
        readyToBuy();
        billing.restoreTransaction();
        store().onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(ShadowAppstore.purchaseUpdates)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(appstoreUser)
                .setReceipts(Collections.singletonList(receipt("amzn-r-6", "no_ads", ProductType.ENTITLED))).setHasMore(false).build());
        await("the restore", () -> delegate.restores.get() == 1);

        billing = start(MRGSPlatform.AMAZON);
        readyToBuy();
        billing.buyItem("no_ads");
        appstoreAnswersPurchase(PurchaseResponse.RequestStatus.SUCCESSFUL, entitlement);
        await("the answer after the restarts", () -> delegate.succeeded.size() == 3);
        assertEquals(1, backend.received("BankCheckReceipt").stream().filter(r -> r.body.contains("\"amzn-r-5\"")).count());
    }

    /** Job buy, errors: the Appstore's failure, then the server's refusal of a receipt; nothing is fulfilled. */
    @Test
    public void failedBuysAreReported() throws Exception {
        readyToBuy();
        billing.buyItem("gems_100", "order-11");
        appstoreAnswersPurchase(PurchaseResponse.RequestStatus.FAILED, null);
        await("the Appstore's failure", () -> delegate.failed.size() == 1);
        assertEquals("gems_100", delegate.failed.get(0).getProductId());
        assertEquals(3, delegate.failed.get(0).getError().getErrorCode());

        billing.buyItem("gems_100", "order-12");
        appstoreAnswersPurchase(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("", "gems_100", ProductType.CONSUMABLE));
        await("the server's refusal", () -> delegate.failed.size() == 2);
        assertEquals("gems_100", delegate.failed.get(1).getProductId());
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, delegate.failed.get(1).getError().getErrorCode());
        assertTrue(delegate.succeeded.isEmpty());
        assertTrue(ShadowAppstore.fulfilled.isEmpty());
    }

    /** Job restore: the Appstore's owned receipts come back validated one by one, canceled ones not, then completion. */
    @Test
    public void restoreBringsBackOwnedReceipts() throws Exception {
        readyToBuy();
        billing.restoreTransaction();
        Receipt canceled = new ReceiptBuilder().setReceiptId("amzn-r-3").setSku("no_ads").setProductType(ProductType.ENTITLED)
                .setPurchaseDate(new Date()).setCancelDate(new Date()).build();
        store().onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(ShadowAppstore.purchaseUpdates)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(appstoreUser)
                .setReceipts(Arrays.asList(receipt("amzn-r-2", "no_ads", ProductType.ENTITLED), canceled)).setHasMore(false).build());
        await("the restore", () -> delegate.restores.get() == 1);
        assertEquals(1, delegate.succeeded.size());
        assertEquals("no_ads", delegate.succeeded.get(0).getProductId());
        assertEquals("amzn-r-2", delegate.succeeded.get(0).getTransaction().getTransactionId());
        assertTrue(delegate.failed.isEmpty());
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

    /** The Appstore's side of the app's calls: it takes the buy and the history request, and records fulfilments. */
    @Implements(PurchasingService.class)
    public static class ShadowAppstore extends ShadowService {
        static volatile RequestId purchase;
        static volatile RequestId purchaseUpdates;
        static final List<String> fulfilled = new CopyOnWriteArrayList<>();

        @Implementation
        protected static RequestId purchase(String sku) {
            return purchase = new RequestId();
        }

        @Implementation
        protected static RequestId getPurchaseUpdates(boolean reset) {
            return purchaseUpdates = new RequestId();
        }

        @Implementation
        protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
            if (result == FulfillmentResult.FULFILLED) {
                fulfilled.add(receiptId);
            }
        }
    }
}
