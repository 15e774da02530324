/*
 * Loads the Facebook gaming in-app catalog and turns each entry into a JsonBillingProduct, keeping
 * only entries whose id was among the requested products. The constructor builds an id-to-type map
 * from the requested pairs. collect stores the callback and calls getCatalog, and the response
 * then goes either to the error path or to the parsing path. Parsed products build up in one list,
 * which is cleared at the start of each load and handed to the callback. collect must run before
 * any response arrives, because both paths report through the stored callback.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Pair2;
import utils.StringUtils;

final class CatalogCollector implements Collector<List<JsonBillingProduct>> {
    private final Context context;
    private final List<JsonBillingProduct> products;
    /**
     * Maps product id to its type, sorted by id; if an id repeats, the type from the last pair
     * iterated wins.
     */
    private final Map<String, String> skuTypes = new TreeMap<>();

    private ResultCallback<List<JsonBillingProduct>> resultCallback;

    public CatalogCollector(@NonNull final Context context,
                            @NonNull Set<? extends Pair2> products) {
        this.context = context;
        this.products = new ArrayList<>(products.size());

        for (final Pair2 product : products) {
            skuTypes.put((String) product.first, (String) product.second);
        }
    }

    private void onCatalogLoaded(JSONArray products) {
        this.products.clear();
        // A null array still reports success, with an empty list.
        if (products != null) {
            parseProducts(products);
        }

        resultCallback.onSuccess(this.products);
    }

    @Override
    public void collect(@NonNull final ResultCallback<List<JsonBillingProduct>> callback) {
        this.resultCallback = callback;
        requestCatalog();
    }

    void requestCatalog() {
        InAppPurchaseLibrary.getCatalog(context, response -> onCatalogResponse(response));
    }

    private void onCatalogResponse(final GraphResponse response) {
        if (response.getError() != null) {
            onCatalogError(response.getError());
            return;
        }

        final JSONArray result = response.getJSONArray();
        onCatalogLoaded(result);
    }

    private void parseProducts(@NonNull final JSONArray jsonSkuDetailList) {
        for (int i = 0; i < jsonSkuDetailList.length(); ++i) {
            try {
                final JSONObject details = jsonSkuDetailList.getJSONObject(i);

                final String productId = details.optString("productID");
                if (StringUtils.isEmpty(productId)) {
                    throw new IllegalStateException("Product id cannot be null or empty.");
                }

                // An id that is in the catalog but was not requested has no type here, so that
                // entry is dropped; for example, a catalog of three with one unrequested id yields
                // two products.
                final String productType = skuTypes.get(productId);
                if (StringUtils.isEmpty(productType)) {
                    throw new IllegalStateException("Product type cannot be null or empty.");
                }

                final JsonBillingProduct product = new JsonBillingProduct(details, productType);
                products.add(product);
            } catch (Throwable error) {
                MRGSLog.d("MRGSBillingCollector error parse skuDetails: " + error);
            }
        }
    }

    private void onCatalogError(final FacebookRequestError error) {
        MRGSLog.d("MRGSBillingCollector error loading skuDetails. " +
                "Response message: " + error);

        final MRGSError mrgsError = MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage());
        resultCallback.onFailed(mrgsError);
    }
}
