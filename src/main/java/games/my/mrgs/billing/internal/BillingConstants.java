/*
 * Holds one private constant, a retry delay of 350 milliseconds.
 */
package games.my.mrgs.billing.internal;

public final class BillingConstants {
    private static final int RETRY_DELAY_MS = 350;
}
