package games.my.mrgs.internal.store;

import N5.c_2;

public interface Store {

    StoreId getId();

    String getName();

    /**
     * Both fetch operations take a continuation and return Object.
     */
    Object fetchProducts(c_2 continuation);

    Object restorePurchases(c_2 continuation);
}
