/*
 * Turns a failed consent-info update into the resumption of a suspended coroutine, passing the
 * reported FormError to the continuation that is waiting for the update.
 */
package games.my.mrgs.ump.internal;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;


import kotlinx.coroutines.CancellableContinuation;

public final class ConsentFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {

    public final CancellableContinuation continuation;

    public ConsentFailureListener(final CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onConsentInfoUpdateFailure(final FormError object) {
        // The isActive check keeps a late callback from resuming a continuation that was cancelled
        // or already resumed.
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(object);
        }
    }
}
