package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A MyGames product as the billing server lists it: its id (the game's SKU unless the server
 * names another), the market page that sells it, and its price and texts.
 */
public final class Product2 {
    private final String originalJson;
    private final String productId;
    private final String sku;
    private final String marketUrl;
    private final String price;
    private final long priceMicros;
    private final String currency;
    private final String title;
    private final String description;

    public Product2(@NonNull String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        originalJson = json;
        productId = object.getString("productId");
        sku = object.optString("sku", productId);
        marketUrl = object.getString("marketUrl");
        price = object.optString("price");
        priceMicros = object.optLong("priceMicros");
        currency = object.optString("currency");
        title = object.optString("title");
        description = object.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getSku() {
        return sku;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "Product2" + originalJson;
    }
}
