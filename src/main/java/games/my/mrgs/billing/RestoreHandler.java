/*
 * Receives PurchaseRestorer's outcome. An empty restore ends at once with a completion notice;
 * otherwise each owned purchase is dispatched, and the resulting notifications end the restore.
 */
package games.my.mrgs.billing;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;

import java.util.List;

final class RestoreHandler implements HuaweiBilling.PurchaseRestorer.RestoreListener {

    final HuaweiBilling billing;

    RestoreHandler(HuaweiBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onRestoreSuccess(List<PurchaseResultInfo> restoredPurchases) {
        billing.restoredPurchases.addAll(restoredPurchases);

        if (billing.restoredPurchases.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            billing.restoreRunning = false;
            billing.postRestoreCompleted();
            return;
        }

        // Iterates the live queue while the notifications it triggers poll entries from it, so
        // completion follows the last notification.
        for (PurchaseResultInfo purchaseInfo : billing.restoredPurchases) {
            billing.dispatchPurchaseState(purchaseInfo);
        }
    }

    @Override
    public void onRestoreError(MRGSError error) {
        // A failed query stops the restore flag without posting completion.
        billing.restoreRunning = false;
        MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
    }
}
