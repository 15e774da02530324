/*
 * Fetches the player's purchases from the Facebook cloud gaming InAppPurchaseLibrary and delivers
 * them as FacebookTransaction objects through one ResultCallback. collect must be called first,
 * since it stores the callback the response handler uses later; a second collect replaces it. A
 * request error becomes one onFailed call, and any other reply becomes one onSuccess call.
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

 final class RestorePurchasesCollector implements Collector<List<FacebookTransaction>> {

    @NonNull
    private final Context context;
    private ResultCallback<List<FacebookTransaction>> callback;

    public RestorePurchasesCollector(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void collect(@NonNull ResultCallback<List<FacebookTransaction>> callback) {
        this.callback = callback;
        loadPurchases();
    }

    private void loadPurchases() {
        InAppPurchaseLibrary.getPurchases(context, this::handleResponse);
    }

    private void handleResponse(GraphResponse response) {
        if (response.getError() != null) {
            reportLoadError(response.getError());
        } else {
            deliverPurchases(response.getJSONArray());
        }
    }

    private void reportLoadError(@NonNull FacebookRequestError error) {
        MRGSLog.d("MRGSBillingCollector error loading transactions. Response message: " + error);
        callback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
    }

    private void deliverPurchases(JSONArray arrayData) {
        // A null array is not an error: it is reported as success with an empty list.
        if (arrayData != null) {
            callback.onSuccess(parsePurchases(arrayData));
        } else {
            callback.onSuccess(new ArrayList<>());
        }
    }

    @NonNull
    private List<FacebookTransaction> parsePurchases(@NonNull JSONArray jsonArray) {
        List<FacebookTransaction> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            tryParseAndAdd(jsonArray, list, i);
        }
        return list;
    }

    /**
     * An entry that fails to parse is logged and skipped, so one bad item does not drop the rest.
     * For example, three entries with a broken middle one yield two transactions.
     */
    private static void tryParseAndAdd(@NonNull JSONArray jsonArray, List<FacebookTransaction> list, int i) {
        try {
            list.add(FacebookTransaction.fromJson(jsonArray.getJSONObject(i)));
        } catch (Throwable e) {
            MRGSLog.d("MRGSBillingCollector error parse skuDetails: " + e);
        }
    }
}
