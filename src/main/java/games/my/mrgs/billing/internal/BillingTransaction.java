/*
 * Abstract transaction that adds a consumable flag, a required non-null receipt and an optional
 * second verify URL.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BillingTransaction extends Transaction {

    public abstract boolean isConsumable();

    @NotNull
    abstract public String getReceipt();

    @Nullable
    public String getVerifyUrl2() {
        return null;
    }
}
