/*
 * Continues the agreement once the COPPA step reports back. A result without an error starts the
 * held task's agreement flow with its activity, placement and file name. An error is only logged
 * and passed to the owner's delegate, if one is set, as a failure to show.
 */
package games.my.mrgs.gdpr.internal;

import android.util.Log;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

class CoppaResultCallback implements MRGSCOPPA.OnShowResultCallback {

    final ShowAgreementTask task;

    CoppaResultCallback(ShowAgreementTask task) {
        this.task = task;
    }

    @Override
    public void onShowResult(MRGSCOPPAShowResult result, MRGSError MRGSError) {
        if (MRGSError == null) {
            Log.d("MRGSGDPR", "Received COPPA result - " + result);
            task.owner.showAgreementFlow(task.activity, task.placement, task.fileName);
        } else {
            Log.d("MRGSGDPR", "Received COPPA error - " + MRGSError);
            if (task.owner.delegate != null) {
                task.owner.delegate.errorShowingAgreement();
            }
        }
    }
}
