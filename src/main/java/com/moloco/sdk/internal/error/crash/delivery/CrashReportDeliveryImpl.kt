/*
 * Schedules WorkManager uploads of stored crash reports through PersistentWorker, with one unique
 * work chain per event id. enqueueAllPending reads pending report refs from the repository and
 * turns each ref's next-attempt time into a delay. enqueue starts a report at once, and
 * enqueueDelayed queues a later attempt. All three pass to enqueueWork, and they differ only in
 * the delay and the existing-work policy they choose.
 */
package com.moloco.sdk.internal.error.crash.delivery

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.workDataOf
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentWorker
import java.util.concurrent.TimeUnit

/**
 * nowMillis is the clock that every delay is measured against; by default it reads wall-clock
 * time.
 */
internal class CrashReportDeliveryImpl(
    private val persistentWorker: PersistentWorker,
    private val repository: CrashReportRepository,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : CrashReportDelivery {

    override suspend fun enqueueAllPending() {
        repository.pendingReportRefs(now = nowMillis()).forEach { ref ->
            val delay = (ref.nextAttemptAtMillis - nowMillis()).coerceAtLeast(0L)
            // KEEP leaves any unfinished chain for the same event untouched, so repeated calls do
            // not stack duplicate uploads.
            enqueueWork(ref.rowId, ref.eventId, delay, ExistingWorkPolicy.KEEP)
        }
    }

    /**
     * The caller shown is CrashReportUploadWorker while it is still running for this same event,
     * so KEEP would discard the request. APPEND_OR_REPLACE runs the request after the current work
     * finishes, or replaces a chain that already failed or was cancelled.
     */
    override fun enqueueDelayed(rowId: Long, eventId: String, delayMillis: Long) {
        enqueueWork(
            rowId = rowId,
            eventId = eventId,
            delayMillis = delayMillis,
            policy = ExistingWorkPolicy.APPEND_OR_REPLACE,
        )
    }

    override fun enqueue(rowId: Long, eventId: String) {
        enqueueWork(rowId, eventId, delayMillis = 0L, policy = ExistingWorkPolicy.KEEP)
    }

    /**
     * Because the name is keyed only by event id, the KEEP and APPEND_OR_REPLACE checks apply per
     * crash event.
     */
    fun uniqueWorkName(eventId: String): String = "moloco_crash_report_$eventId"

    fun enqueueWork(
        rowId: Long,
        eventId: String,
        delayMillis: Long,
        policy: ExistingWorkPolicy,
    ) {
        // Any failure while building or enqueueing the request is logged and swallowed, so callers
        // never receive an exception from here.
        runCatching {
            val request = OneTimeWorkRequestBuilder<CrashReportUploadWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30_000L,
                    TimeUnit.MILLISECONDS,
                )
                .setInputData(
                    workDataOf(
                        CrashReportUploadWorker.KEY_ROW_ID to rowId,
                        CrashReportUploadWorker.KEY_EVENT_ID to eventId,
                    ),
                )
                .also { builder ->
                    if (delayMillis > 0L) {
                        builder.setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                    }
                }
                .build()

            persistentWorker.enqueueUnique(uniqueWorkName(eventId), policy, request)
        }.onFailure { t ->
            MolocoLogger.error(TAG, "Failed to enqueue crash report delivery", t)
        }
    }

    private companion object {
        private const val TAG = "CrashReportDelivery"
    }
}
