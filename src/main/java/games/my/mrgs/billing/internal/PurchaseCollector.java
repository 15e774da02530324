/*
 * Loads the player's purchases through the Facebook cloud gaming in-app purchase library and hands
 * them to a callback as Purchase2 objects. collect stores the callback and then starts the
 * request. The graph response is then handled in one of two ways. An error becomes a Facebook
 * billing error passed to onFailed. Otherwise the JSON array is parsed entry by entry into a
 * success list.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PurchaseCollector implements Collector<List<Purchase2>> {

    @NonNull
    private final Context context;
    /**
     * Set by collect and read by the response handlers, so it must be assigned before the request
     * starts; a later collect replaces it for any pending response.
     */
    private Collector.ResultCallback<List<Purchase2>> callback;

    public PurchaseCollector(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private List<Purchase2> parsePurchases(@NonNull JSONArray jsonArray) {
        List<Purchase2> purchases = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); ++i) {
            // Each entry has its own try, so if entry 2 of 5 fails to parse it is logged and
            // skipped, and the other four are still returned.
            try {
                JSONObject jsonProduct = jsonArray.getJSONObject(i);
                Purchase2 purchase = Purchase2.fromJson(jsonProduct);
                purchases.add(purchase);
            } catch (Throwable e) {
                MRGSLog.d("MRGSBillingCollector error parse skuDetails: " + e);
            }
        }

        return purchases;
    }

    @Override
    public void collect(@NonNull Collector.ResultCallback<List<Purchase2>> success) {
        callback = success;
        loadPurchases();
    }

    private void loadPurchases() {
        InAppPurchaseLibrary.getPurchases(context, this::onGraphResponse);
    }

    private void onGraphResponse(GraphResponse response) {
        if (response.getError() != null) {
            onError(response.getError());
            return;
        }

        JSONArray purchases = response.getJSONArray();
        onPurchasesLoaded(purchases);
    }

    private void onPurchasesLoaded(JSONArray purchases) {
        // A null array, for example an empty response, still reports success, with an empty list.
        if (purchases != null) {
            callback.onSuccess(parsePurchases(purchases));
        } else {
            callback.onSuccess(new ArrayList<>());
        }
    }

    private void onError(FacebookRequestError error) {
        MRGSLog.d("MRGSBillingCollector error loading transactions. Response message: " + error);
        callback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
    }
}
