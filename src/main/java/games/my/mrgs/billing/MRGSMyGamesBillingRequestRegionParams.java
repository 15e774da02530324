/*
 * Abstract request options for region availability, holding only a store country code. builder()
 * hands out the RegionParams implementation's builder.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.internal.RegionParams;

public abstract class MRGSMyGamesBillingRequestRegionParams {

    public abstract static class Builder {
        @NonNull
        public abstract MRGSMyGamesBillingRequestRegionParams build();

        public abstract Builder setStoreCountryCode(String storeCountryCode);
    }

    @NonNull
    public static Builder builder() {
        return new RegionParams.Builder();
    }

    public abstract String getStoreCountryCode();

}
