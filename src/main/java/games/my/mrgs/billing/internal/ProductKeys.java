/*
 * Holds private key names for reading a catalog product JSONObject: id, title, description, price
 * and currency code.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

public final class ProductKeys {
    /**
     * Keys of a catalog product JSONObject
     */
    @NotNull
    private static final String PRODUCT_ID_KEY = "productID";
    @NotNull
    private static final String TITLE_KEY = "title";
    @NotNull
    private static final String DESCRIPTION_KEY = "description";
    @NotNull
    private static final String PRICE_KEY = "price";
    @NotNull
    private static final String PRICE_CURRENCY_CODE_KEY = "priceCurrencyCode";
}
