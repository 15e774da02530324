/*
 * Wraps a catalog product JSONObject as a BillingProduct, filling the inherited sku, title,
 * description, price and currency fields from it.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.BillingProduct;

import org.json.JSONObject;

import storage.StringUtils;

@Deprecated
public final class JsonBillingProduct2 extends BillingProduct {
    private static final String PRODUCT_ID_KEY = "productID";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String PRICE_KEY = "price";
    private static final String PRICE_CURRENCY_KEY = "priceCurrencyCode";

    @NonNull
    private final JSONObject json;

    private JsonBillingProduct2(@NonNull final JSONObject json) {
        this.json = json;
        // Defaulting to empty lets the check below reject both a missing and an empty productID
        // with IllegalArgumentException.
        sku = json.optString(PRODUCT_ID_KEY, "");

        if (StringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }

        // optString yields an empty string for absent keys, so these fields are never null.
        title = json.optString(TITLE_KEY);
        description = json.optString(DESCRIPTION_KEY);
        price = json.optString(PRICE_KEY);
        currency = json.optString(PRICE_CURRENCY_KEY);
    }

    @NonNull
    public static JsonBillingProduct2 of(@NonNull final JSONObject json) {
        return new JsonBillingProduct2(json);
    }

    @NonNull
    public JSONObject getJson() {
        // Returns the same object that was given to of, so changes to it show through this
        // product.
        return json;
    }
}
