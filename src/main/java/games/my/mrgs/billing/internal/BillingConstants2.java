/*
 * Holds one private string constant with the billing package name.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

public final class BillingConstants2 {
    @NotNull
    private static final String PACKAGE_NAME = "games.my.mrgs.billing";
}
