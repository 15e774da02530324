/*
 * Stores serialized crash reports in a local data source and exposes queries and deletions over
 * them. Limits are read from the tunables lambda on each call. saveReport rejects oversized JSON,
 * trims the oldest rows to make room, then inserts; the other methods delegate directly to the
 * data source.
 */
package com.moloco.sdk.internal.error.crash.data

import com.moloco.sdk.internal.error.crash.CrashConfig
import com.moloco.sdk.internal.error.crash.data.local.LocalCrashDataSource
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.CrashReportSerializer

internal class CrashReportRepositoryImpl(
    private val localDataSource: LocalCrashDataSource,
    private val tunables: () -> CrashConfig,
) : CrashReportRepository {

    override fun saveReport(
        report: CrashReport,
        crashAppVersion: String,
        reportingUrl: String,
        createdAtMs: Long,
    ): SendResult = try {
        val reportJson = CrashReportSerializer.serialize(report)

        // String length counts UTF-16 chars, not encoded bytes, against maxReportBytes.
        if (reportJson.length > tunables().maxReportBytes) {
            SendResult.TooLarge
        } else {
            val limit = tunables()
            // Example: 10 stored with maxStoredReports 10 gives excess 1. One oldest row is
            // deleted, and the insert brings the count back to 10.
            val excess = localDataSource.count() - limit.maxStoredReports + 1
            if (excess > 0) localDataSource.deleteOldest(excess)

            val id = localDataSource.insert(
                uuid = report.id,
                data = reportJson,
                crashAppVersion = crashAppVersion,
                url = reportingUrl,
                reportTimestampMs = report.timestampSec * 1000L,
                createdAtMs = createdAtMs,
            )
            if (id != null)
                SendResult.Sent(storeId = id)
            else
                SendResult.Failed
        }
    } catch (e: Throwable) {
        // Any exception, whether from serialization or the store, becomes Failed instead of
        // propagating.
        SendResult.Failed
    }

    override suspend fun pendingReportRefs(
        nowMs: Long,
    ): List<PendingReportRef> {
        val t = tunables()
        // Example: now 10000 with retentionMs 3000 gives cutoff 7000.
        val minTimestampMs = nowMs - t.retentionMs
        // selectRefs runs with the cutoff and batchSize before loadRefs is read, so the two calls
        // must stay in this order.
        localDataSource.selectRefs(minTimestampMs, t.batchSize)
        return localDataSource.loadRefs()
    }

    override suspend fun getReportsPage(startMs: Long): List<StoredCrashReport> {
        return localDataSource.loadPage(startMs)
    }

    override suspend fun deleteReportsOlderThan(timestampMs: Long) {
        localDataSource.deleteOlderThan(timestampMs)
    }

    override suspend fun deleteReportsBetween(startMs: Long, endMs: Long) {
        localDataSource.deleteBetween(startMs, endMs)
    }

    override suspend fun pruneReports(minTimestampMs: Long) {
        localDataSource.prune(minTimestampMs)
    }
}
