/*
 * Finishes a transaction restore for FacebookBilling. On success it appends a HuaweiTransaction
 * for each returned purchase to the given list; on failure it logs the error text. Either way it
 * passes the list to onRestoreTransactions.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;

import java.util.List;

class RestoreCallback implements Collector.ResultCallback<List<Purchase2>> {
    final FacebookBilling billing;
    /**
     * The caller's list, changed in place rather than copied.
     */
    final List restoredTransactions;

    RestoreCallback(final FacebookBilling billing, final List transactions) {
        this.billing = billing;
        this.restoredTransactions = transactions;
    }

    @Override
    public void onFailed(@NonNull MRGSError error) {
        MRGSLog.d("MRGSBilling restoreTransaction error, cause: " + error.getErrorText());
        billing.onRestoreTransactions(restoredTransactions);
    }

    @Override
    public void onSuccess(@NonNull List<Purchase2> result) {
        for (final Purchase2 purchase : result) {
            restoredTransactions.add(new HuaweiTransaction(purchase));
        }

        billing.onRestoreTransactions(restoredTransactions);
    }
}
