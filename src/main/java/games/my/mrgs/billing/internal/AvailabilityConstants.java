/*
 * Holds two private string constants: a log tag and a key for region availability.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

public final class AvailabilityConstants {
    @NotNull
    private static final String LOG_TAG = "MyGamesAvailabilityManager";

    @NotNull
    private static final String REGION_AVAILABILITY_KEY = "regionAvailability";
}
