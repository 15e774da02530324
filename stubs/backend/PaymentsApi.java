// Stand-in for the MRGS back end's purchase checks (part of MrgsBackend): validates the purchases the client reports.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Purchase checks: BankCheckReceipt (a store receipt), payments_android_purchase (a Google purchase
 * the game reports) and payments_catappult_add (a Catappult payment). A transaction is new (status
 * 0, first client validation) the first time the project sees its transactionId and already known
 * (status 1) after; with no store here to ask, no purchase is a test purchase; a subscription is a
 * purchase of productType "subs".
 */
final class PaymentsApi {
    private final Set<String> transactions = ConcurrentHashMap.newKeySet();

    JSONObject answer(String action, JSONObject post, JSONObject reply) throws JSONException {
        String transactionId = post.optString("transactionId");
        if (transactionId.isEmpty()) {
            return reply.put("errorText", "no transactionId");
        }
        boolean isNew = transactions.add(transactionId);
        JSONArray products = products(post);
        double amount = 0;
        for (int i = 0; i < products.length(); i++) {
            amount += products.getJSONObject(i).getDouble("price") * products.getJSONObject(i).getInt("quantity");
        }
        JSONObject check = new JSONObject()
                .put("transactionId", transactionId)
                .put("status", isNew ? 0 : 1)
                .put("isFirstClientValidation", isNew)
                .put("isSubscription", "subs".equals(post.optString("productType")))
                .put("isTrialPeriod", post.optBoolean("isTrialPeriod"))
                .put("isInIntroOfferPeriod", post.optJSONObject("product") != null && post.getJSONObject("product").has("offerPrice"))
                .put("paymentAmount", amount)
                .put("products", products);
        if ("BankCheckReceipt".equals(action)) {
            for (java.util.Iterator<String> keys = check.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reply.put(key, check.get(key));
            }
            return reply.put("isTestPurchase", 0);
        }
        check.put("isTestPurchase", false);
        if ("payments_catappult_add".equals(action)) {
            reply.put("status", 200);
        }
        return reply.put("response", check);
    }

    /** The request's products: its products list, or the one product it names. */
    private static JSONArray products(JSONObject post) throws JSONException {
        JSONArray given = post.optJSONArray("products");
        if (given != null) {
            return given;
        }
        JSONObject product = post.optJSONObject("product");
        JSONObject one = new JSONObject().put("quantity", post.optInt("quantity", 1));
        if (product != null) {
            one.put("productId", product.optString("productIdentifier")).put("price", product.optDouble("price", 0))
                    .put("currency", product.optString("localeIdentifier"));
        } else {
            one.put("productId", post.optString("productId")).put("price", post.optDouble("price", 0))
                    .put("currency", post.optString("currency"));
        }
        return new JSONArray().put(one);
    }
}
