/*
 * Receives ProductLoader's outcome, stores each loaded product in HuaweiBilling, and posts a
 * response that lists the products together with requested skus that were not returned, or posts
 * the load error.
 */
package games.my.mrgs.billing;

import android.util.Pair;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.internal.HuaweiProduct;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

final class ProductLoadHandler implements HuaweiBilling.ProductLoader.LoadListener {

    final HuaweiBilling billing;
    final MRGSBillingEntities.MRGSBankProductsRequest request;

    ProductLoadHandler(HuaweiBilling billing, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.billing = billing;
        this.request = request;
    }

    @Override
    public void onLoadSuccess(List<HuaweiProduct> products) {
        for (HuaweiProduct product : products) {
            billing.addProduct(product);
        }

        LinkedList<String> list = new LinkedList<>();
        HashSet<String> names2 = new HashSet<>();

        for (HuaweiProduct item : products) {
            names2.add(item.getSku());
        }

        // Skus asked for but missing from the result. Example: a request for a, b, c with only a
        // returned lists b and c.
        for (Pair elem : request.getItems()) {
            if (!names2.contains(elem.first)) list.add((String) elem.first);
        }

        BankProductsResponse response = BankProductsResponse.newInstance(products, list);
        billing.postProductsResponse(response);
    }

    @Override
    public void onLoadError(MRGSError error) {
        billing.postProductsError(BankProductsResponse.newInstance(error));
    }
}
