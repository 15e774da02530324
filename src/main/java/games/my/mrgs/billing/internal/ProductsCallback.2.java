package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.internal.mygames.BillingResult2;
import games.my.mrgs.billing.internal.mygames.Product2;

import java.util.List;

/**
 * Delivers the load result, a signature and products. Only result is declared non-null.
 */
public interface ProductsCallback {
    void onProductsLoaded(@NonNull BillingResult2 result, String signature, List<Product2> products);
}
