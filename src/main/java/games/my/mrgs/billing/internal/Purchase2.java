/*
 * Parses a purchase JSON object into read-only fields, rejecting objects without a product id.
 * fromJson is the only way to create one; it reads top-level keys for the ids, token, signed
 * request, payload, time and consumed flag, and the amount and currency from a nested
 * purchasePrice object. Only the deprecated type can change afterwards, through setType.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSJson;

import org.json.JSONObject;

import storage.StringUtils;

public final class Purchase2 {

    /**
     * Throws IllegalArgumentException when productID is absent or empty, since the constructor
     * requires a SKU.
     */
    @NonNull
    public static Purchase2 fromJson(@NonNull JSONObject jsonObject) {
        return new Purchase2(jsonObject);
    }

    /**
     * The object passed in, kept as is and printed in full by toString.
     */
    @NonNull
    private final JSONObject originalPurchase;
    @NonNull
    private final String sku;
    @NonNull
    private final String paymentId;
    @NonNull
    private final String price;
    @NonNull
    private final String currency;
    private final long purchaseTime;
    @NonNull
    private final String purchaseToken;
    @NonNull
    private final String signedRequest;
    @NonNull
    private final String developerPayload;
    private final boolean consumed;

    /**
     * Not read from the JSON; stays null until setType is called.
     */
    @Deprecated
    private String type;

    @NonNull
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @NonNull
    public JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    @NonNull
    public String getPaymentId() {
        return paymentId;
    }

    @NonNull
    public String getPrice() {
        return price;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @NonNull
    public String getSignedRequest() {
        return signedRequest;
    }

    @NonNull
    public String getSku() {
        return sku;
    }

    @NonNull
    @Deprecated
    public String getType() {
        return type;
    }

    public boolean isConsumed() {
        return consumed;
    }

    @NonNull
    @Override
    public String toString() {
        return "Purchase{" +
                "originalPurchase=" + originalPurchase +
                ", sku='" + sku + '\'' +
                ", paymentId='" + paymentId + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signedRequest='" + signedRequest + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", isConsumed=" + consumed +
                ", type='" + type + '\'' +
                '}';
    }

    @NonNull
    public String getCurrency() {
        return currency;
    }

    @Deprecated
    public void setType(@NonNull String type) {
        this.type = type;
    }

    /**
     * Key names looked up in the purchase JSON; productID and paymentID use an uppercase ID.
     */
    private static final String PRODUCT_ID_KEY = "productID";
    private static final String PAYMENT_ID_KEY = "paymentID";
    private static final String PURCHASE_TIME_KEY = "purchaseTime";
    private static final String PURCHASE_TOKEN_KEY = "purchaseToken";
    private static final String SIGNED_REQUEST_KEY = "signedRequest";
    private static final String DEVELOPER_PAYLOAD_KEY = "developerPayload";
    private static final String IS_CONSUMED_KEY = "isConsumed";
    private static final String PURCHASE_PRICE_KEY = "purchasePrice";
    private static final String AMOUNT_KEY = "amount";
    private static final String CURRENCY_KEY = "currency";

    private Purchase2(@NonNull JSONObject originalPurchase) {
        this.originalPurchase = originalPurchase;
        // optString defaults to "" here, so a missing productID reaches the empty check below and
        // throws.
        this.sku = originalPurchase.optString(PRODUCT_ID_KEY, "");

        if (StringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }

        paymentId = MRGSJson.optString(originalPurchase, PAYMENT_ID_KEY);
        // A missing purchaseTime reads as 0.
        purchaseTime = originalPurchase.optLong(PURCHASE_TIME_KEY);
        purchaseToken = MRGSJson.optString(originalPurchase, PURCHASE_TOKEN_KEY);
        signedRequest = MRGSJson.optString(originalPurchase, SIGNED_REQUEST_KEY);
        developerPayload = MRGSJson.optString(originalPurchase, DEVELOPER_PAYLOAD_KEY);

        // A missing isConsumed reads as false.
        consumed = originalPurchase.optBoolean(IS_CONSUMED_KEY);

        // optJSONObject returns null when purchasePrice is absent or not an object, and then price
        // and currency are both empty; {"amount":"1.99","currency":"USD"} gives price "1.99" and
        // currency "USD".
        final JSONObject purchasePrice = originalPurchase.optJSONObject(PURCHASE_PRICE_KEY);
        price = purchasePrice != null ? MRGSJson.optString(purchasePrice, AMOUNT_KEY) : "";
        currency = purchasePrice != null ? MRGSJson.optString(purchasePrice, CURRENCY_KEY) : "";
    }
}
