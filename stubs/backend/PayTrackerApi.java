// The payment auto-tracking part of the MRGS back-end stand-in (see MrgsBackend): keeps the store purchases that the client's tracker reports.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * payments/autotracking/{store}: the receipts that the tracker found in the store, each with its
 * purchase and its products' details. A receipt is validated, kept and its id answered when its id
 * is the SHA-256 of its purchase token and its purchase carries that token; others are left out of
 * the answer. A receipt sent again is validated again and kept once.
 */
public final class PayTrackerApi {
    /** The validated receipts by id, each with the store and user of its request. */
    public final Map<String, JSONObject> receipts = new ConcurrentHashMap<>();

    JSONObject answer(String name, String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        JSONArray given = request.getJSONArray("receipts");
        JSONArray validated = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject receipt = given.getJSONObject(i);
            String token = receipt.getString("purchaseToken");
            if (receipt.getString("id").equals(sha256(token))
                    && token.equals(receipt.getJSONObject("purchase").optString("purchaseToken"))) {
                receipts.put(receipt.getString("id"), receipt.put("store", name.substring(name.lastIndexOf('/') + 1))
                        .put("userId", request.optString("userId")));
                validated.put(receipt.getString("id"));
            }
        }
        return new JSONObject().put("status", "ok").put("validated", validated);
    }

    private static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
