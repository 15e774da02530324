/*
 * Lets a single two-argument OnShowResultCallback act as an OnShowResultListener. A failure is
 * passed on as a null result with the error, and a finished run as the result with a null error.
 * With a null callback both events are dropped.
 */
package coppa;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

class ShowResultAdapter implements MRGSCOPPA.OnShowResultListener {

    private final MRGSCOPPA.OnShowResultCallback callback;

    ShowResultAdapter(MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onShowFailed(MRGSError error) {
        if (callback != null) {
            callback.onShowResult(null, error);
        }
    }

    @Override
    public void onShowFinished(MRGSCOPPAShowResult result) {
        if (callback != null) {
            callback.onShowResult(result, null);
        }
    }
}
