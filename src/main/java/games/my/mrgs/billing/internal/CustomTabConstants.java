/*
 * Groups private constants for a custom-tab activity: its class name, intent extra keys, a request
 * code and a poll delay.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

public final class CustomTabConstants {

    @NotNull
    private static final String ACTIVITY_CLASS_NAME = "MRGSMyGamesBillingCustomTabActivity";

    @NotNull
    private static final String EXTRA_WAITING_FOR_RESULT = "extra_key.waiting_for_result";

    @NotNull
    private static final String EXTRA_PARAMS = "extra_params";

    /**
     * Three of the extra keys share the extra_params prefix and add a dotted suffix for browser
     * package, data and fallback.
     */
    @NotNull
    private static final String EXTRA_PARAMS_BROWSER_PACKAGE = "extra_params.browser_package";

    @NotNull
    private static final String EXTRA_PARAMS_DATA = "extra_params.data";

    @NotNull
    private static final String EXTRA_PARAMS_FALLBACK = "extra_params.fallback";

    private static final int REQUEST_CODE = 101;

    private static final long POLL_DELAY_MS = 150;

}
