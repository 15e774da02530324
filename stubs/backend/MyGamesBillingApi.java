// Stand-in for the MRGS back end's MyGames web billing (part of backend.MrgsBackend): the region
// check, the product catalogue for the market, and the payment check by market purchase token.
// Like any billing stand-in it answers unpaid: no payment exists until test code records one.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class MyGamesBillingApi {
    private final Supplier<String> host;
    /** The countries (ISO codes, lower case) where the project sells through MyGames billing. */
    public final Set<String> countries = ConcurrentHashMap.newKeySet();
    /** The project's catalogue: SKU to product fields (title, price, priceMicros, currency, ...). */
    public final Map<String, JSONObject> products = new ConcurrentHashMap<>();
    /** Completed payments: market purchase token to payment id (only tests record them). */
    public final Map<String, String> payments = new ConcurrentHashMap<>();
    /** The title of the project's market window. */
    public volatile String windowTitle = "";

    MyGamesBillingApi(Supplier<String> host) {
        this.host = host;
    }

    /** The endpoints under /api/{appId}/payments/, or null when the name is not a MyGames one. */
    JSONObject answerApi(String name, String body) throws JSONException {
        if ("payments/mygames/availability".equals(name)) {
            return new JSONObject().put("response", availability(new JSONObject(body)));
        }
        if ("payments/mygames/products".equals(name)) {
            JSONArray ids = new JSONObject(body).getJSONArray("productIds");
            JSONArray found = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject product = products.get(ids.getString(i));
                if (product != null) {
                    found.put(new JSONObject(product.toString()).put("productId", ids.getString(i))
                            .put("marketUrl", "https://" + host.get() + "/mygames/market?sku=" + ids.getString(i)));
                }
            }
            return new JSONObject().put("response", new JSONObject().put("products", found).put("windowTitle", windowTitle));
        }
        if ("payments/plutus/check".equals(name)) {
            String paymentId = payments.get(new JSONObject(body).getString("marketPurchaseToken"));
            JSONObject response = paymentId != null ? new JSONObject().put("paymentId", paymentId)
                    : new JSONObject().put("status", "unpaid");
            return new JSONObject().put("response", response);
        }
        return null;
    }

    /** A country asked for by the game wins, then the store's country, then the device's. */
    private JSONObject availability(JSONObject request) throws JSONException {
        String source = "customStore";
        String country = request.optString("customStoreCountryCode");
        if (country.isEmpty()) {
            source = "store";
            country = request.optString("storeCountryCode");
        }
        if (country.isEmpty()) {
            source = "geoIp";
            country = request.optString("country");
        }
        return new JSONObject().put("available", countries.contains(country.toLowerCase(Locale.US)))
                .put("countryCode", country).put("decisionSource", source);
    }
}
