/*
 * Receives the catalog collected by ProductCollector and registers every returned product with the
 * billing object. It then reports to the delegate which requested SKUs came back and which did
 * not. A failed collection is passed on as a products error.
 */
package games.my.mrgs.billing;

import android.util.Pair;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.JsonBillingProduct2;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class ProductsCallback implements Collector.ResultCallback<List<JsonBillingProduct2>> {

    final FacebookCloudBilling billing;
    final MRGSBillingEntities.MRGSBankProductsRequest request;

    ProductsCallback(FacebookCloudBilling billing, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.billing = billing;
        this.request = request;
    }

    @Override
    public void onFailed(@NonNull MRGSError error) {
        BankProductsResponse response = BankProductsResponse.newInstance(error);
        billing.dispatchProductsError(response);
    }

    @Override
    public void onSuccess(@NonNull List<JsonBillingProduct2> products) {

        for (JsonBillingProduct2 product : products) {
            // Every returned product is stored, including ones that were not requested.
            billing.addProduct(product);
        }

        List<String> invalidSku = new LinkedList<>();
        Set<String> skuSet = new HashSet<>();
        for (JsonBillingProduct2 item : products) {
            skuSet.add(item.getSku());
        }
        // A requested SKU missing from the catalog is invalid. For example, requesting a, b and c
        // when the catalog returns a, c and d gives the invalid list [b].
        for (Pair<String, String> item : request.getItems()) {
            if (!skuSet.contains(item.first)) {
                invalidSku.add(item.first);
            }
        }

        final BankProductsResponse response = BankProductsResponse.newInstance(products, invalidSku);
        billing.dispatchProductsReceived(response);
    }
}
