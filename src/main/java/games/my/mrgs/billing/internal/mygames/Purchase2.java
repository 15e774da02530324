package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A MyGames purchase as the purchase screens report it (see BillingHelper): the product, the
 * market purchase token and the state, 0 unspecified, 1 purchased, 2 pending. Data that carries
 * no state (the screen was closed) stands for a payment the server confirms by its token.
 */
public final class Purchase2 {
    private final String originalJson;
    private final JSONObject json;

    public Purchase2(@NonNull String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getToken() {
        return json.optString("marketPurchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", 1);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getTransactionId() {
        return json.optString("transactionId", getToken());
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
