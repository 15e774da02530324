/*
 * Compares a loaded product list against the requested product pairs and tells FacebookBilling
 * which requested ids came back missing. A load failure is passed straight to onProductsFailed.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import utils.Pair2;

class SkuCheckCallback implements Collector.ResultCallback<List<JsonBillingProduct>> {
    final FacebookBilling billing;
    final Set requestedProducts;

    SkuCheckCallback(final FacebookBilling billing, final Set products) {
        this.billing = billing;
        this.requestedProducts = products;
    }

    @Override
    public void onFailed(@NonNull final MRGSError error) {
        billing.onProductsFailed(error);
    }

    @Override
    public void onSuccess(@NonNull final List<JsonBillingProduct> result) {
        final Set existingProducts = new HashSet<>();
        for (final JsonBillingProduct product : result) {
            existingProducts.add(product.getSku());
        }

        final List<String> missed = new LinkedList<>();
        // Requested pairs are matched by their first element, the id; for example, requesting a, b
        // and c and receiving a and c reports b as missed, in set iteration order.
        for (final Pair2 product : (Set<Pair2>) requestedProducts) {
            if (!existingProducts.contains(product.first)) {
                missed.add((String) product.first);
            }
        }

        billing.onProductsLoaded(result, missed);
    }
}
