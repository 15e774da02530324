/*
 * Defines the purchase record that billing code passes around: subclasses must supply a
 * transaction id and SKU, and every other field has a fallback value, so a subclass only overrides
 * what its store actually reports.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class Transaction {
    @Nullable
    public String getDeveloperPayload() {
        return null;
    }

    public int getErrorCode() {
        // A value of -1 means no error code was set.
        return -1;
    }

    @NotNull
    abstract public String getTransactionId();

    @NotNull
    abstract public String getSku();

    public long getPurchaseTime() {
        return 0;
    }

    public int getQuantity() {
        return 1;
    }

    @NotNull
    public String getCurrency() {
        return "";
    }

    @NotNull
    public String getPrice() {
        return "";
    }

    @NotNull
    public TransactionStatus getStatus() {
        // Unless a subclass overrides this, every transaction counts as completed; the pending and
        // failed states have to come from a subclass.
        return TransactionStatus.PURCHASED;
    }

    public enum TransactionStatus {
        PURCHASED,
        PENDING,
        FAILED
    }
}
