// The billing part of the MRGS back-end stand-in (see MrgsBackend): answers the billing endpoints
// from the project's own state (the promo codes it issued, the receipts the client finished).
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingApi {
    /** The promo codes the project has issued. */
    public final Set<String> promoCodes = ConcurrentHashMap.newKeySet();
    /** Consumed purchases the client reported (BankFinishReceipt): transaction id to product id. */
    public final Map<String, String> finishedReceipts = new ConcurrentHashMap<>();

    /** The REST endpoints under /api/{appId}/, or null when the name is not a billing one. */
    JSONObject answerApi(String name, String body) throws JSONException {
        if ("promocode/check".equals(name)) {
            return new JSONObject().put("valid", promoCodes.contains(new JSONObject(body).getString("promocode")));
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
