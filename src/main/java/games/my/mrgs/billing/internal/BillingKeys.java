/*
 * Holds private string constants: a developer payload file name, plus keys for the developer
 * payload, a promo code and a user ID.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

public final class BillingKeys {

    @NotNull
    private static final String PAYLOAD_FILE_NAME = "developerPayload.dat";

    @NotNull
    private static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";

    @NotNull
    private static final String KEY_PROMO_CODE = "promo_code";

    @NotNull
    private static final String KEY_USER_ID = "userId";
}
