// The billing part of the MRGS back-end stand-in (see MrgsBackend): answers the billing endpoints
// from the project's own state (the promo codes it issued, the receipts the client finished, the
// Play purchases it validated against the store's signing key).
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingApi {
    /** The promo codes the project has issued. */
    public final Set<String> promoCodes = ConcurrentHashMap.newKeySet();
    /** Consumed purchases the client reported (BankFinishReceipt): transaction id to product id. */
    public final Map<String, String> finishedReceipts = new ConcurrentHashMap<>();
    /** Play purchases the server accepted: order id to the user it was validated for. */
    public final Map<String, String> validatedOrders = new ConcurrentHashMap<>();
    /**
     * The app's Play licence key: the store signs each purchase's JSON with its private half (a
     * purchase is paid only when the store made it), the server checks with the public half.
     */
    private final KeyPair playKey;

    public BillingApi() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            playKey = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Play Store's signature of a purchase it completed (Purchase.getSignature). */
    public String signAsPlayStore(String purchaseJson) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(playKey.getPrivate());
        signer.update(purchaseJson.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private boolean signedByPlayStore(String purchaseJson, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(playKey.getPublic());
            verifier.update(purchaseJson.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * payments/android/purchase: a purchase passes when the store signed its receipt, the receipt
     * is of the named transaction, paid (purchaseState 0) and not validated for another user.
     */
    private JSONObject validatePlayPurchase(JSONObject request) throws JSONException {
        JSONObject receipt = new JSONObject(request.getString("transactionReceipt"));
        String data = receipt.getString("data");
        if (!signedByPlayStore(data, receipt.optString("signature"))) {
            return new JSONObject().put("error", "the receipt is not signed by the store");
        }
        JSONObject purchase = new JSONObject(data);
        String orderId = purchase.optString("orderId");
        if (!orderId.equals(request.optString("transactionId"))) {
            return new JSONObject().put("error", "the receipt is not of transaction " + request.optString("transactionId"));
        }
        if (purchase.optInt("purchaseState", -1) != 0) {
            return new JSONObject().put("error", "order " + orderId + " is not paid");
        }
        String userId = request.getJSONObject("user").optString("userId");
        String owner = validatedOrders.putIfAbsent(orderId, userId);
        if (owner != null && !owner.equals(userId)) {
            return new JSONObject().put("error", "order " + orderId + " was validated for another user");
        }
        JSONArray products = new JSONArray();
        JSONArray params = request.getJSONArray("productParams");
        for (int i = 0; i < params.length(); i++) {
            JSONObject product = params.getJSONObject(i);
            JSONObject validated = new JSONObject().put("productId", product.getString("productId"));
            if ("USD".equals(product.optString("currency"))) {
                validated.put("paymentAmount", product.optDouble("price", 0));
            }
            products.put(validated);
        }
        return new JSONObject().put("response", new JSONObject()
                .put("transactionId", orderId)
                .put("developerPayload", request.optString("developerPayload"))
                .put("products", products));
    }

    /** The REST endpoints under /api/{appId}/, or null when the name is not a billing one. */
    JSONObject answerApi(String name, String body) throws JSONException {
        if ("promocode/check".equals(name)) {
            return new JSONObject().put("valid", promoCodes.contains(new JSONObject(body).getString("promocode")));
        }
        if ("payments/android/purchase".equals(name)) {
            return validatePlayPurchase(new JSONObject(body));
        }
        return null;
    }

    /** The billing actions of the action channel; false when the action is not a billing one. */
    boolean answerAction(String action, JSONObject post, JSONObject reply) throws JSONException {
        if ("BankFinishReceipt".equals(action)) {
            finishedReceipts.put(post.getString("transactionId"), post.getString("transactionIdentifier"));
            reply.put("response", "OK");
            return true;
        }
        return false;
    }
}
