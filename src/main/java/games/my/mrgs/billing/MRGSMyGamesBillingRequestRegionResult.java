package games.my.mrgs.billing;

import androidx.annotation.NonNull;

public interface MRGSMyGamesBillingRequestRegionResult {

    /**
     * The region is available for User or not.
     *
     * @return true - available, false - unavailable
     */
    boolean isAvailable();

    /**
     * The region availability decision source.<br>
     * <p>
     * Call {@link #getCountryCode()} to get the actual country code {@link #getCountryCode()}.
     *
     * @return The availability decision source.
     */
    @NonNull
    MRGSMyGamesBillingRequestRegionResult.AvailabilityDecision getAvailabilityDecision();

    /**
     *
     * @return The country code that was considered when making the decision whether the region is available to purchase the
     * product or not.
     */
    @NonNull
    String getCountryCode();

    /**
     * Names the source of the availability decision. getCountryCode returns the country code that
     * was actually used.
     */
    enum AvailabilityDecision {
        STORE,
        CUSTOM_STORE,
        GEO_IP,
    }
}
