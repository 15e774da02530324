/*
 * Resumes the waiting coroutine continuation with null once consent info has updated successfully.
 */
package games.my.mrgs.ump.internal;

import com.google.android.ump.ConsentInformation;


import kotlinx.coroutines.CancellableContinuation;

public final class ConsentSuccessListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {

    public final CancellableContinuation continuation;

    public ConsentSuccessListener(final CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onConsentInfoUpdateSuccess() {
        // Skipping inactive continuations avoids resuming one that was cancelled or has already
        // finished.
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(null);
        }
    }
}
