/*
 * Runnable that showAgreementAtActivity posts to the UI thread, carrying the activity, placement
 * and file name. When the owner has the automatic COPPA flow enabled, the COPPA step runs first
 * and its callback continues the agreement. Otherwise the agreement flow starts directly.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;

import games.my.mrgs.coppa.MRGSCOPPA;

class ShowAgreementTask implements Runnable {

    final MRGSGDPRImpl owner;
    final Activity activity;
    final String placement;
    final String fileName;

    ShowAgreementTask(MRGSGDPRImpl owner,
                      Activity activity,
                      String placement,
                      String fileName) {
        this.owner = owner;
        this.activity = activity;
        this.placement = placement;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        if (owner.coppaFlowEnabled) {
            MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, new CoppaResultCallback(this));
        } else {
            owner.showAgreementFlow(activity, placement, fileName);
        }
    }
}
