/*
 * Adapts the crash-report DAO to LocalCrashDataSource. Most calls pass straight through to the
 * DAO. Inserts are assembled from separate fields into an entity, and reads are converted from
 * entities or DAO rows into CrashReport or PendingCrashRef models.
 */
package com.moloco.sdk.internal.error.crash.data.local

import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.PendingCrashRef

internal class CrashReportLocalDataSourceImpl(
    private val dao: CrashReportDao
) : LocalCrashDataSource {

    override fun insert(
        eventId: String,
        reportJson: String,
        crashAppVersion: String,
        reportingUrl: String,
        timestamp: Long,
        updatedAt: Long
    ): Long? {
        // The id, retryCount and status are not passed here, so a new row takes the entity's
        // default values for them.
        val rowId = dao.insert(
            CrashReportEntity(
                eventId = eventId,
                reportJson = reportJson,
                crashAppVersion = crashAppVersion,
                reportingUrl = reportingUrl,
                timestamp = timestamp,
                updatedAt = updatedAt
            )
        )
        // Room reports a failed insert as row id -1
        return rowId.takeIf { it != -1L }
    }

    override suspend fun getById(id: Long): CrashReport? =
        dao.getById(id)?.toModel()

    override suspend fun deleteById(id: Long) = dao.deleteById(id)

    override suspend fun updateStatus(id: Long, status: Long) = dao.updateStatus(id, status)

    override suspend fun updateRetryCount(id: Long, retryCount: Int) =
        dao.updateRetryCount(id, retryCount)

    /**
     * Copies each DAO row's row id, event id and timestamp into a PendingCrashRef, keeping the
     * DAO's order. An empty result gives an empty list.
     */
    override suspend fun getPendingRefs(): List<PendingCrashRef> =
        dao.getPendingRefs().map { PendingCrashRef(rowId = it.rowId, eventId = it.eventId, timestamp = it.timestamp) }

    override fun count(): Int = dao.count()

    override fun trim(maxCount: Int) = dao.trim(maxCount)

    override suspend fun delete(id: Long) = dao.delete(id)

    /**
     * Copies every entity field one-to-one into the CrashReport model, including retry count,
     * status and update time. getById returns this model.
     */
    fun CrashReportEntity.toModel(): CrashReport = CrashReport(
        id = id,
        eventId = eventId,
        reportJson = reportJson,
        crashAppVersion = crashAppVersion,
        reportingUrl = reportingUrl,
        timestamp = timestamp,
        retryCount = retryCount,
        status = status,
        updatedAt = updatedAt
    )

    companion object
}
