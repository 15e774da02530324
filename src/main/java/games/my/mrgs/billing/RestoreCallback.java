/*
 * Finishes a restore started by FacebookCloudBilling. Found purchases fill the restore queue and
 * each one is processed, while an empty result or a failure ends the restore.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.Purchase2;

import java.util.List;

class RestoreCallback implements Collector.ResultCallback<List<Purchase2>> {

    final FacebookCloudBilling billing;

    RestoreCallback(FacebookCloudBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onFailed(@NonNull MRGSError error) {
        // Clearing the flag lets a new restore start. No completion event is sent on failure.
        billing.restoring = false;
        MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
    }

    @Override
    public void onSuccess(@NonNull List<Purchase2> result) {
        billing.restoreQueue.addAll(result);
        // Nothing owned, so the restore completes at once.
        if (billing.restoreQueue.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            billing.restoring = false;
            billing.dispatchRestoreCompleted();
        } else {
            // Each purchase goes through handlePurchaseResult. Completion comes later, as success
            // and failure notifications drain the queue.
            for (Purchase2 item : billing.restoreQueue) {
                billing.restorePurchase(item);
            }
        }
    }
}
