/*
 * Holds private string keys for validation data: transaction ID, user ID, timestamp and validation
 * result.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

public final class ValidationKeys {

    @NotNull
    private static final String KEY_TRANSACTION_ID = "transactionId";

    @NotNull
    private static final String KEY_USER_ID = "userId";

    @NotNull
    private static final String KEY_TIMESTAMP = "timestamp";

    @NotNull
    private static final String KEY_VALIDATION_RESULT = "validationResult";
}
