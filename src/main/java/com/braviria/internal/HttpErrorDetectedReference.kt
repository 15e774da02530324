package com.braviria.internal

/**
 * Function object that passes each HTTP error and its request to the tracker.
 */
internal class HttpErrorDetectedReference(
    private val tracker: EventTracker
) : (ServerMessage, HttpException) -> Unit {

    override fun invoke(request: ServerMessage, error: HttpException) {
        tracker.onHttpErrorDetected(request, error)
    }
}
