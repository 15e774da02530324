package games.my.mrgs.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.FacebookSdk;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Facebook gaming services SDK is the real one. Its InAppPurchaseLibrary asks the cloud host
 * (the daemon app) by a DAEMON_REQUEST broadcast and takes the host's DAEMON_RESPONSE broadcast as
 * the answer; no host runs here, so the test plays it: {@link CloudHost}.
 */
public class FacebookCloudBillingTest extends StoreBillingTestBase {
    private final CloudHost host = new CloudHost();
    private MRGSBilling billing;

    @Before
    public void cloudBuild() throws Exception {
        host.catalog.put(new JSONObject().put("productID", "gems_100").put("title", "Gems").put("description", "100 gems")
                .put("price", "$0.99").put("priceCurrencyCode", "USD"));
        if (!FacebookSdk.isInitialized()) {
            // what a cloud build's FacebookInitProvider does with the game's Facebook app id
            FacebookSdk.setApplicationId("1000000000001");
            FacebookSdk.setClientToken("cloud-client-token");
            FacebookSdk.sdkInitialize(app);
        }
        host.join(app);
        billing = start(MRGSPlatform.FACEBOOK_CLOUD);
    }

    @After
    public void hostLeaves() {
        app.unregisterReceiver(host);
    }

    /** Job availability: the host's onReady answer {} means ready; any other answer means not. */
    @Test
    public void availabilityIsTheHostsOnReady() throws Exception {
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        billing.isBillingAvailable(app, answers::add);
        await("ready", () -> answers.size() == 1);
        host.ready = false;
        billing.isBillingAvailable(app, answers::add);
        await("not ready", () -> answers.size() == 2);
        assertEquals(List.of(true, false), answers);
        assertEquals("facebook-cloud", billing.getBillingName());
    }

    /** Job products: the host's catalogue; a product it doesn't have is reported invalid. */
    @Test
    public void productsFromTheCatalog() throws Exception {
        loadProducts("cons", "gems_100", "gems_old");
        assertEquals("gems_100", delegate.products.get(0).getValidItems().get(0).getSku());
        assertEquals("$0.99", billing.getProductInfo("gems_100").getPrice());
        assertEquals("gems_old", delegate.products.get(0).getInvalidItems().get(0));
    }

    /** Jobs buy, validation and consume: the host pays, BankCheckReceipt validates, the purchase is consumed. */
    @Test
    public void aPaidPurchaseIsValidatedConsumedAndReported() throws Exception {
        foreground();
        loadProducts("cons", "gems_100", "gems_old");
        MRGSUsers.getInstance().setUserId("cloud-player");
        host.pays = true;
        int mark = backend.received.size();
        billing.buyItem("gems_100", "order-11");
        await("the success", () -> !delegate.succeeded.isEmpty());
        String paymentId = delegate.succeeded.get(0).getTransaction().getTransactionId();
        assertEquals("gems_100", delegate.succeeded.get(0).getProductId());
        assertEquals("order-11", delegate.succeeded.get(0).getDeveloperPayload());
        assertEquals(1, since(mark, "BankCheckReceipt").size());
        assertEquals(0.99, delegate.succeeded.get(0).getTransaction().getUsd(), 1e-9);
        assertEquals(List.of(paymentId), host.consumed);
        assertTrue(host.owned.isEmpty());
        assertTrue(delegate.failed.isEmpty());
    }

    /** Job restore: a paid purchase the game never validated is validated, consumed and reported, then completion. */
    @Test
    public void restoreValidatesWhatTheHostStillHolds() throws Exception {
        loadProducts("cons", "gems_100", "gems_old");
        MRGSUsers.getInstance().setUserId("cloud-player");
        String paymentId = host.pay("gems_100", "order-12").getString("paymentID");
        billing.restoreTransaction();
        await("the restore", () -> delegate.restores.get() == 1);
        assertEquals(paymentId, delegate.succeeded.get(0).getTransaction().getTransactionId());
        assertEquals(List.of(paymentId), host.consumed);
    }

    /**
     * Errors: the host's cancel code is a cancel; another host error, a product the catalogue
     * lacks, no user, and the server's refusal of a receipt with no payment id are failures; a
     * host that is not ready fails the products.
     */
    @Test
    public void errorsReachTheGame() throws Exception {
        foreground();
        loadProducts("cons", "gems_100", "gems_old");
        MRGSUsers.getInstance().logoutCurrentUser();
        billing.buyItem("gems_100");
        await("no user", () -> delegate.failed.size() == 1);
        assertEquals(2, delegate.failed.get(0).getError().getErrorCode());
        MRGSUsers.getInstance().setUserId("cloud-player");
        billing.buyItem("gems_100", "order-12");
        await("the cancel", () -> delegate.cancelled.size() == 1);
        assertEquals("order-12", delegate.cancelled.get(0).getDeveloperPayload());
        host.purchaseError = 1383003;
        billing.buyItem("gems_100");
        await("the host's failure", () -> delegate.failed.size() == 2);
        assertEquals(1383003, delegate.failed.get(1).getError().getErrorCode());
        billing.buyItem("gems_old");
        await("the unknown product", () -> delegate.failed.size() == 3);
        assertEquals(3, delegate.failed.get(2).getError().getErrorCode());
        host.purchaseError = 0;
        host.pays = true;
        host.paymentIds = false;
        billing.buyItem("gems_100");
        await("the server's refusal", () -> delegate.failed.size() == 4);
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, delegate.failed.get(3).getError().getErrorCode());
        assertEquals(1, host.owned.size());
        host.ready = false;
        billing.requestProductsInfo(request("cons", "gems_100"));
        await("the products error", () -> !delegate.productErrors.isEmpty());
        assertTrue(delegate.succeeded.isEmpty());
    }

    /**
     * The cloud host as the SDK reaches it: it answers each DAEMON_REQUEST from its own state with
     * a DAEMON_RESPONSE carrying the request's id. It pays only when the test says so; unpaid, a
     * purchase ends with the host's cancel code.
     */
    static final class CloudHost extends BroadcastReceiver {
        static final int CANCELED = 2581004;
        final JSONArray catalog = new JSONArray();
        final Map<String, JSONObject> owned = new ConcurrentHashMap<>();
        final List<String> consumed = new CopyOnWriteArrayList<>();
        volatile boolean ready = true;
        volatile boolean pays;
        volatile boolean paymentIds = true;
        volatile int purchaseError;
        private int payments;

        /** What the cloud login leaves behind: the host's package, which the SDK's requests go to. */
        void join(Context app) throws Exception {
            app.getSharedPreferences("com.facebook.gamingservices.cloudgaming:preferences", Context.MODE_PRIVATE)
                    .edit().putString("daemonPackageName", app.getPackageName()).commit();
            // the SDK's receiver of answers is one per process, registered with the first test's application
            java.lang.reflect.Field receiver = com.facebook.gamingservices.cloudgaming.DaemonReceiver.class.getDeclaredField("single_instance");
            receiver.setAccessible(true);
            receiver.set(null, null);
            app.registerReceiver(this, new IntentFilter("com.facebook.gamingservices.DAEMON_REQUEST"), Context.RECEIVER_EXPORTED);
        }

        JSONObject pay(String productId, String payload) throws JSONException {
            String token = "token-" + (++payments);
            JSONObject purchase = new JSONObject().put("productID", productId).put("purchaseToken", token)
                    .put("developerPayload", payload).put("signedRequest", "signed." + token).put("isConsumed", false)
                    .put("purchaseTime", System.currentTimeMillis() / 1000)
                    .put("purchasePrice", new JSONObject().put("amount", "0.99").put("currency", "USD"));
            if (paymentIds) {
                purchase.put("paymentID", "payment-" + payments);
            }
            owned.put(token, purchase);
            return purchase;
        }

        @Override
        public void onReceive(Context context, Intent request) {
            JSONObject answer = new JSONObject();
            try {
                answer.put("requestID", request.getStringExtra("requestID"));
                switch (request.getStringExtra("type")) {
                    case "onReady":
                        answer.put("success", ready ? new JSONObject() : new JSONObject().put("ready", false));
                        break;
                    case "getCatalog":
                        answer.put("success", catalog);
                        break;
                    case "purchase":
                        if (purchaseError != 0 || !pays) {
                            answer.put("error", new JSONObject().put("code", purchaseError != 0 ? purchaseError : CANCELED)
                                    .put("message", "not paid"));
                        } else {
                            answer.put("success", pay(request.getStringExtra("productID"), request.getStringExtra("developerPayload")));
                        }
                        break;
                    case "getPurchases":
                        answer.put("success", new JSONArray(new ArrayList<>(owned.values())));
                        break;
                    case "consumePurchase":
                        JSONObject purchase = owned.remove(request.getStringExtra("purchaseToken"));
                        if (purchase != null) {
                            consumed.add(purchase.optString("paymentID"));
                            answer.put("success", new JSONObject());
                        } else {
                            answer.put("error", new JSONObject().put("code", 1).put("message", "not owned"));
                        }
                        break;
                    default:
                        answer.put("error", new JSONObject().put("code", 1).put("message", "unknown request"));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            context.sendBroadcast(new Intent("com.facebook.gamingservices.DAEMON_RESPONSE").putExtra("returnPayload", answer.toString()));
        }
    }
}
