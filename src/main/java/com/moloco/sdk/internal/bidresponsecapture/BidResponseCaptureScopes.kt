package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.dispatcherProvider
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Dedicated scope for bid response capture.
 *
 * Runs on the SDK's IO dispatcher under its own supervisor job, and routes uncaught exceptions
 * through its own handler, which only logs them.
 */
internal object BidResponseCaptureScopes {
    /**
     * Logging failures are swallowed so the handler itself never throws.
     */
    private val exceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            try {
                MolocoLogger.error(TAG, "Uncaught exception in bid response capture scope", throwable)
            } catch (e: Throwable) {
                // Failures while logging are ignored.
            }
        }

    /**
     * With a SupervisorJob, one failed upload doesn't cancel the scope or other running uploads.
     */
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcherProvider().io + exceptionHandler)

    private const val TAG = "BidResponseCaptureScope"
}
