package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * A product of the store as the game sees it; prices in micros are strings.
 */
public interface MRGSBillingProduct {
    @NonNull
    String getSku();

    @NonNull
    String getType();

    @NonNull
    String getPrice();

    @NonNull
    String getPriceMicros();

    @NonNull
    String getOriginalPrice();

    @NonNull
    String getOriginalPriceMicros();

    @NonNull
    String getTitle();

    @NonNull
    String getDescription();

    @NonNull
    String getIntroductoryPrice();

    @NonNull
    String getIntroductoryPriceMicros();

    @NonNull
    String getIntroductoryPriceCycles();

    @NonNull
    String getIntroductoryPeriod();

    @NonNull
    String getCurrency();
}
