package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import common.SkuItem;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Passes loaded products to the billing along with every requested id the store did not return, so
 * missing products are reported as failed.
 */
class ProductsCallback implements Collector.ResultCallback<List<GoogleProduct>> {
  final GoogleBilling billing;
  final Set requestedIds;

  ProductsCallback(GoogleBilling billing, Set requestedIds) {
    this.billing = billing;
    this.requestedIds = requestedIds;
  }

  @Override
  public void onSuccess(@NonNull List<GoogleProduct> products) {
    Set<String> actualIds = new HashSet<>();
    for (GoogleProduct product : products) {
      actualIds.add(product.getSku());
    }

    List<String> failedIds = new LinkedList<>();

    // Each requested entry must be a Pair whose first element is the String product id.
    for (Object keyObj : requestedIds) {
      SkuItem pair = (SkuItem) keyObj;
      if (!actualIds.contains(pair.first)) {
        failedIds.add((String) pair.first);
      }
    }

    billing.onProductsLoaded(products, failedIds);
  }

  @Override
  public void onFailed(@NonNull MRGSError error) {
    billing.onProductsFailed(error);
  }

}
