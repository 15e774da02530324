/*
 * Holds private string constants for the keys of an availability response: the availability flag,
 * the decision source and the country code.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

public final class AvailabilityResponseKeys {
    @NotNull
    private static final String AVAILABLE = "available";
    @NotNull
    private static final String DECISION_SOURCE = "decisionSource";
    @NotNull
    private static final String COUNTRY_CODE = "countryCode";
}
