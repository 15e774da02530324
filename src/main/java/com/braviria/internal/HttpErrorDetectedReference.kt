/*
 * A function object that forwards a failed request and its API error to the tracker's
 * network-error tracking.
 */
package com.braviria.internal

internal class HttpErrorDetectedReference(
    private val tracker: EventTracker
) : (PendingRequest, ApiError) -> Unit {

    override fun invoke(request: PendingRequest, error: ApiError) {
        tracker.trackNetworkError(request, error)
    }
}
