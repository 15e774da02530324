package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

/**
 * Read-only view of a product. Every getter is annotated not-null; the micros price is the price
 * in millionths of the currency unit, as a string.
 */
public interface ProductInfo2 {
    /**
     * Product type
     */
    @NotNull
    ProductType getType();

    /**
     * Product id
     */
    @NotNull
    String getProductId();

    /**
     * Product title
     */
    @NotNull
    String getTitle();

    /**
     * Product description
     */
    @NotNull
    String getDescription();

    /**
     * Product price
     */
    @NotNull
    String getPrice();

    /**
     * Product price in micros
     */
    @NotNull
    String getPriceMicros();

    /**
     * Currency code
     */
    @NotNull
    String getCurrency();
}
