/*
 * Describes one purchase through read-only accessors for its identifiers, timing, type and
 * products, and offers JSON forms of its details and of itself, either of which may throw
 * JSONException.
 */
package games.my.mrgs.internal.payautotracker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface PurchaseItem {

    String getId();

    String getPurchaseToken();

    ProductType getProductType();

    long getPurchaseTime();

    List<String> getProducts();

    String getSignature();

    String getTransactionId();

    JSONObject getDetailsJson() throws JSONException;

    JSONObject toJson() throws JSONException;
}
