/*
 * Receives the result of a product load and tells GoogleBilling which requested ids were found and
 * which were not. Each element of requestedIds is cast to SkuItem, and its first value is used as
 * the id. For example, requesting a and b and getting back only a reports products [a] and failed
 * ids [b]. A failed load passes its error on unchanged.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.internal.mygames.BillingResult;
import games.my.mrgs.billing.internal.mygames.Product2;

import common.SkuItem;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ProductsCallback implements Collector.ResultCallback<List<GoogleProduct>> {
  final GoogleBilling billing;
  /**
   * Raw set whose elements are read as SkuItem in onSuccess; a non-SkuItem element would fail the
   * cast.
   */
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

  /**
   * The MyGames product load: delivers the load result, a signature and products. Only result is
   * declared non-null.
   */
  public interface Listener {
    void onProductsLoaded(@NonNull BillingResult result, String signature, List<Product2> products);
  }
}
