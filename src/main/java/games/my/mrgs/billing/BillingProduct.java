/*
 * Describes a store product as plain string fields that default to empty, with type defaulting to
 * "cons". createWithPurchaseInfoWithType parses raw purchase JSON into an MRGSMap kept in
 * dictionary and copies known keys into the fields. The currency and price-micros getters fall
 * back to that map when their own field is empty. Equality and hash code depend only on sku, so
 * products with the same sku but different prices count as one in sets and maps.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

public class BillingProduct implements MRGSBillingProduct {
    /**
     * Item SKU
     */
    protected String sku = "";
    /**
     * Type of product
     */
    protected String type = "cons";
    /**
     * Price text of product
     */
    protected String price = "";
    /**
     * Price in micros of product
     */
    protected String priceMicros = "";
    /**
     * Original price of product
     */
    protected String originalPrice = "";
    /**
     * Original price in micros
     */
    protected String originalPriceMicros = "";
    /**
     * Title of product
     */
    protected String title = "";
    /**
     * Description of product
     */
    protected String description = "";
    /**
     * Introductory price text of product
     */
    protected String introductoryPrice = "";
    /**
     * Introductory price in micros of product
     */
    protected String introductoryPriceMicros = "";
    /**
     * Cycles count of introductory price
     */
    protected String introductoryPriceCycles = "";
    /**
     * Period of Introductory price
     */
    protected String introductoryPeriod = "";
    /**
     * Store country currency code
     */
    protected String currency = "";
    /**
     * Parsed purchase JSON; starts as an empty map, and getCurrency and getPriceMicros read from
     * it when their own fields are empty.
     */
    @Deprecated
    protected MRGSMap dictionary = new MRGSMap();
    @Deprecated
    protected String purchaseToken = "";
    @Deprecated
    protected String transactionId = "";
    @Deprecated
    protected String transactionReceipt = "";
    /**
     * String with purchase information.
     */
    protected String rawPurchaseInfo = "";
    @Deprecated
    protected String developerPayload = "";

    /**
     * Leaves every field at its declared default.
     */
    public BillingProduct() {
    }

    /**
     * Sets only the sku; all other fields keep their defaults.
     */
    public BillingProduct(String name) {
        this.sku = name;
    }

    /**
     * @param purchaseInfo raw purchase JSON
     * @return new object
     */
    public static MRGSBillingProduct createWithPurchaseInfo(String purchaseInfo) {
        // A null type makes the product take its type from the JSON "type" key.
        return createWithPurchaseInfoWithType(purchaseInfo, null);
    }

    /**
     * @param purchaseInfo raw purchase JSON
     * @param type         type of product, or null to take it from the purchase info
     * @return new object
     */
    public static MRGSBillingProduct createWithPurchaseInfoWithType(String purchaseInfo, String type) {
        BillingProduct billingProduct = new BillingProduct();
        billingProduct.rawPurchaseInfo = purchaseInfo;
        // Each copied value is cast to String, so these keys must hold strings in the JSON or the
        // cast throws ClassCastException.
        billingProduct.dictionary = MRGSJson.mapWithString(purchaseInfo);

        billingProduct.sku = (String) billingProduct.dictionary.valueForKey("productId");
        billingProduct.price = (String) billingProduct.dictionary.valueForKey("price");
        // An explicit type argument always wins over the JSON's own "type".
        billingProduct.type = type == null ? (String) billingProduct.dictionary.valueForKey("type") : type;
        billingProduct.title = (String) billingProduct.dictionary.valueForKey("title");
        billingProduct.description = (String) billingProduct.dictionary.valueForKey("description");
        billingProduct.purchaseToken = (String) billingProduct.dictionary.valueForKey("purchaseToken");

        // The payload is JSON inside a string, e.g.
        // {"developerPayload":"{\"developerPayload\":\"abc\"}"} gives "abc".
        if (billingProduct.dictionary.containsKey("developerPayload")) {
            // The developer payload is stored inside a nested JSON map
            MRGSMap subMap = MRGSJson.mapWithString((String) billingProduct.dictionary.valueForKey("developerPayload"));
            // If the inner text does not parse into a map, the field keeps its empty default.
            if (subMap != null) {
                billingProduct.developerPayload = (String) subMap.objectForKey("developerPayload");
            }
        }

        return billingProduct;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals a plain
        // BillingProduct.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BillingProduct skuDetails = (BillingProduct) o;

        // Only sku is compared; two products whose skus are both null are equal.
        return sku != null ? sku.equals(skuDetails.sku) : skuDetails.sku == null;
    }

    @NonNull
    @Override
    public String getCurrency() {
        // Resolution order: the explicit field, then "price_currency_code" from the parsed map,
        // then "" — never null.
        if (!storage.StringUtils.isEmpty(currency)) {
            return currency;
        }

        if (dictionary != null) {
            // Reads with get and uses toString, so a non-string JSON value still becomes text.
            Object value = dictionary.get("price_currency_code");
            if (value != null) {
                return value.toString();
            }
        }

        return "";
    }

    @NonNull
    @Override
    public String getDescription() {
        return description;
    }

    @Deprecated
    @NonNull
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @NonNull
    @Override
    public String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    @NonNull
    @Override
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @NonNull
    @Override
    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    @NonNull
    @Override
    public String getIntroductoryPriceMicros() {
        return introductoryPriceMicros;
    }

    @NonNull
    @Override
    public String getOriginalPrice() {
        return originalPrice;
    }

    @NonNull
    @Override
    public String getOriginalPriceMicros() {
        return originalPriceMicros;
    }

    @NonNull
    @Override
    public String getPrice() {
        return price;
    }

    @NonNull
    @Override
    public String getPriceMicros() {
        // Same fallback as currency but with "price_amount_micros", e.g. a parsed number 990000 is
        // returned as "990000".
        if (!storage.StringUtils.isEmpty(priceMicros)) {
            return priceMicros;
        }

        if (dictionary != null) {
            Object value = dictionary.get("price_amount_micros");
            if (value != null) {
                return value.toString();
            }
        }

        return "";
    }

    @NonNull
    @Override
    public String getSku() {
        return sku;
    }

    @NonNull
    @Override
    public String getTitle() {
        return title;
    }

    @NonNull
    @Override
    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Hashes sku alone to stay consistent with equals.
        return sku != null ? sku.hashCode() : 0;
    }

    @Deprecated
    public void setType(String type) {
        this.type = type;
    }

    @NonNull
    @Override
    public String toString() {
        // Null fields are skipped; the header has no line break, so the first field follows "{" on
        // the same line.
        StringBuilder sb = new StringBuilder();

        sb.append("MRGSBankProduct = {");
        if (sku != null) {
            sb.append("  sku = ").append(sku).append(";\n");
        }

        if (price != null) {
            sb.append("  price = ").append(price).append(";\n");
        }

        if (originalPrice != null) {
            sb.append("  originalPrice = ").append(originalPrice).append(";\n");
        }

        if (introductoryPrice != null) {
            sb.append("  introductoryPrice = ").append(introductoryPrice).append(";\n");
        }

        if (introductoryPeriod != null) {
            sb.append("  introductoryPeriod = ").append(introductoryPeriod).append(";\n");
        }

        if (title != null) {
            sb.append("  title = ").append(title).append(";\n");
        }

        if (type != null) {
            sb.append("  type = ").append(type).append(";\n");
        }

        if (description != null) {
            sb.append("  description = ").append(description).append(";\n");
        }
        sb.append("}\n");

        return sb.toString();
    }
}
