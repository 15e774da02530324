/*
 * Converts a ResultReceiver result code into a share outcome: RESULT_OK becomes SHARED and any
 * other code NOT_SHARED. The resulting ShareResult is passed to callback with a null second
 * argument.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

class ShareResultReceiver extends ResultReceiver {

    /**
     * Must be assigned before any result arrives, because onReceiveResult calls it without a null
     * check.
     */
    BiConsumer callback;

    protected ShareResultReceiver() {
        // With a null Handler, onReceiveResult runs on whichever thread sends the result.
        super(null);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        MRGSShareResult.Status status = resultCode == Activity.RESULT_OK ?
                MRGSShareResult.Status.SHARED : MRGSShareResult.Status.NOT_SHARED;
        ShareResult result = new ShareResult(status, null);
        callback.accept(result, null);
    }
}
