/*
 * Runs one upload attempt for a stored crash report and maps the result to a WorkManager Result.
 * It first checks the last-known delivery flag in CrashReportPrefs, then asks a freshly built
 * sender to send the row. On a Retry outcome it re-enqueues the event through the delivery factory
 * with an explicit delay, instead of relying on backoff. Unknown config and thrown errors use
 * WorkManager backoff up to a fixed attempt limit.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.moloco.sdk.internal.MolocoLogger

/**
 * WorkManager worker that delivers one stored crash report, identified by its
 * row id and event id in the input data.
 */
internal class CrashReportUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val rowId = inputData.getLong(KEY_ROW_ID, -1L)
            val eventId = inputData.getString(KEY_EVENT_ID)
            val enabled = CrashReportPrefs.isDeliveryEnabled(applicationContext)
            // A failure result is not retried, so a disabled flag ends this chain for good.
            when (enabled) {
                false -> {
                    MolocoLogger.info(TAG, "Crash report delivery disabled by last-known config — stopping")
                    Result.failure()
                }

                null -> {
                    MolocoLogger.info(TAG, "Crash report delivery deferred — config not yet known")
                    // runAttemptCount starts at 0, so runs 0 through 9 retry and the run with
                    // count 10 fails, which allows at most 11 runs.
                    if (runAttemptCount >= RETRY_LIMIT) Result.failure() else Result.retry()
                }

                true -> {
                    // Input without both ids cannot be sent, so the work ends as success rather
                    // than retrying.
                    if (rowId == -1L || eventId == null) {
                        Result.success()
                    } else {
                        val sender = CrashReportDeliveryModule.senderFactory(applicationContext)
                        val outcome = sender.send(rowId, source = "workmanager")
                        when (outcome) {
                            is DeliveryOutcome.Success -> Result.success()
                            is DeliveryOutcome.Dropped -> {
                                MolocoLogger.info(TAG, "Crash report dropped: ${outcome.reason}")
                                Result.success()
                            }
                            is DeliveryOutcome.Retry -> {
                                // The result of scheduleDelivery becomes this run's result.
                                scheduleDelivery(rowId, eventId, outcome.delayMillis)
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            MolocoLogger.error(TAG, "Crash report delivery attempt failed", t)
            if (runAttemptCount >= RETRY_LIMIT) Result.failure() else Result.retry()
        }
    }

    fun scheduleDelivery(rowId: Long, eventId: String, delayMillis: Long?): Result {
        val now = System.currentTimeMillis()
        // A null time falls back to a WorkManager backoff retry.
        val delay = delayMillis ?: return Result.retry()
        // The value is compared with wall-clock now, and the difference becomes the delay. For
        // example, 1_000_060_000 at now 1_000_000_000 enqueues with 60_000, while any value not
        // later than now retries instead.
        if (delay <= now) return Result.retry()
        val delivery = CrashReportDeliveryModule.deliveryFactory(applicationContext)
        // Returning success ends this run, so the request appended by enqueueDelayed can start
        // after it.
        delivery.enqueueDelayed(rowId, eventId, delay - now)
        return Result.success()
    }

    internal companion object {
        private const val TAG = "CrashReportUploadWorker"
        private const val RETRY_LIMIT = 10
        internal const val KEY_ROW_ID = "crash_report_row_id"
        internal const val KEY_EVENT_ID = "crash_report_event_id"
    }
}
