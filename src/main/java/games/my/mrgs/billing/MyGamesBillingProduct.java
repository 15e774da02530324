/*
 * Wraps a my-games Product2 as a BillingProduct. It copies price, currency and text fields into
 * the inherited fields and keeps the original for building purchase requests.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.internal.mygames.Product2;
import games.my.mrgs.utils.MRGSJson;

final class MyGamesBillingProduct extends BillingProduct {

    @NonNull
    private final Product2 details;

    private MyGamesBillingProduct(@NonNull Product2 details) {
        this.details = details;
        // rawPurchaseInfo starts as the product's JSON, and dictionary is parsed from that same
        // string; completePurchase later overwrites rawPurchaseInfo with purchase JSON.
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo = details.getOriginalJson());
        sku = details.getSku();
        price = details.getPrice();
        priceMicros = String.valueOf(details.getPriceMicros());
        currency = details.getCurrency();
        title = details.getTitle();
        description = details.getDescription();
    }

    public static MyGamesBillingProduct create(@NonNull Product2 product) {
        return new MyGamesBillingProduct(product);
    }

    @NonNull
    public Product2 getDetails() {
        return details;
    }
}
