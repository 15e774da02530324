package com.moloco.sdk.internal.error.crash.delivery

/**
 * Outcome of a single delivery attempt for one stored crash report.
 */
internal sealed interface DeliveryOutcome {
    object Success : DeliveryOutcome

    /**
     * A null time defers to WorkManager backoff instead of a scheduled delivery.
     */
    class Retry(val delayMillis: Long?) : DeliveryOutcome

    class Dropped(val reason: String) : DeliveryOutcome {
        internal companion object
    }
}
