/*
 * Wraps blocking ContentResolver call and query in coroutines that run on one shared single-thread
 * executor, and builds an age range request on top of them. queryAgeRageOrException reads the
 * first cursor row and throws AgeRangeApiException unless the status matches NO_ERROR; otherwise
 * it fills an AgeRangeResponseData builder through populateResponse, where MRGSPlatform decides
 * which optional columns are read and how a denied approval maps. A response can then become a
 * JSON string with encrypted, Base64-encoded age bounds, and its legal status an AgeGateEvent.
 */
package games.my.mrgs.age.gate.internal

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.util.Base64
import android.util.Log
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import games.my.mrgs.MRGSUtils
import games.my.mrgs.internal.EncodedStrings
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import org.json.JSONObject

suspend fun ContentResolver.callAsync(
    uri: Uri,
    method: String,
    arg: String? = null,
    extras: Bundle? = null,
): Bundle? {
    // The provider call runs on executorScope's thread. An OperationCanceledException from the
    // provider is rethrown as a CancellationException with the original as its cause.
    val job = executorScope.async {
        try {
            call(uri, method, arg, extras)
        } catch (e: OperationCanceledException) {
            val exception = CancellationException("Call was cancelled by provider")
            exception.initCause(e)
            throw exception
        }
    }

    return try {
        job.await()
    } catch (e: CancellationException) {
        // No CancellationSignal reaches call, so cancelling the caller cancels the async job but
        // cannot interrupt a call that is already running.
        job.cancel(e)
        throw e
    }
}

/**
 * Returns null both for statuses with no string form (UNKNOWN, EMPTY) and when any step throws,
 * such as encryption or JSON building.
 */
internal fun MRGSAgeRangeResponse.toLegalStatusJson(): String? {
    return try {
        val statusStr = when (userLegalStatus) {
            MRGSAgeRangeLegalStatus.VERIFIED -> "verified"
            MRGSAgeRangeLegalStatus.SUPERVISED,
            MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING,
            MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED,
            -> "supervised"

            MRGSAgeRangeLegalStatus.UNKNOWN,
            MRGSAgeRangeLegalStatus.EMPTY,
            -> null
        } ?: return null

        // Missing bounds become -1. For example, ageLower 13 with no ageUpper gives "13;-1" before
        // encryption.
        val rawData = "${ageLower ?: -1};${ageUpper ?: -1}"
        // The text is encrypted with a key taken from EncodedStrings, and NO_WRAP keeps the Base64
        // value free of line breaks.
        val encodedData = Base64.encodeToString(
            MRGSUtils.encrypt(rawData.toByteArray(),
                EncodedStrings.decodeString(EncodedStrings.encodedString1).toByteArray()),
            Base64.NO_WRAP
        )
        JSONObject().apply {
            this.put("status", statusStr)
            this.put("data", encodedData)
            // Empty values are skipped. populateResponse sets userId only on AMAZON and installId
            // only on ANDROID and SAMSUNG.
            if (!this@toLegalStatusJson.userId.isNullOrEmpty()) {
                put("userId", this@toLegalStatusJson.userId)
            }
            if (!this@toLegalStatusJson.installId.isNullOrEmpty()) {
                put("installId", this@toLegalStatusJson.installId)
            }
        }.toString()
    } catch (e: Exception) {
        Log.e("MRGService", "Couldn't create legal status, cause: ", e)
        null
    }
}

internal suspend fun Context.queryAgeRageOrException(
    platform: MRGSPlatform,
    uriBuilderBlock: Uri.Builder.() -> Unit,
): AgeRangeResponseData {
    // The caller's block sets every part of the URI on a fresh builder.
    val uriBuilder = Uri.Builder().apply(uriBuilderBlock)

    // A null cursor is reported as IllegalArgumentException, not as an AgeRangeApiException.
    val data = this.contentResolver.queryAsync(uriBuilder.build())
        ?: throw IllegalArgumentException("Couldn't request age range, cause: cursor is null")

    // use closes the cursor whether a response is returned or an exception is thrown.
    return data.use { cursor ->
        cursor.moveToFirst()
        // Only the first row is read, and the success check ignores case.
        val responseStatus = cursor.getString(cursor.getColumnIndex("responseStatus"))
        val isSuccess = responseStatus.equals(ResponseStatus.NO_ERROR.apiValue, ignoreCase = true)
        if (isSuccess) {
            AgeRangeResponseData {
                populateResponse(cursor, platform, this)
            }
        } else {
            // This lookup is case-sensitive. Unmatched statuses take INTERNAL_ERROR's code, while
            // the raw string is kept as the message.
            val status = ResponseStatus.all().find { it.apiValue == responseStatus }
                ?: ResponseStatus.INTERNAL_ERROR
            throw AgeRangeApiException(status.code, responseStatus)
        }
    }
}

private fun populateResponse(
    cursor: Cursor,
    platform: MRGSPlatform,
    builder: AgeRangeResponseData.Builder,
) {
    // Null or unrecognised userStatus values end up as EMPTY, and CONSENT_NOT_GRANTED is treated
    // as approval pending.
    val statusColumnIndex = cursor.getColumnIndex("userStatus")
    val statusStr: String? = if (cursor.isNull(statusColumnIndex)) null else cursor.getString(statusColumnIndex)

    val status = when (statusStr) {
        "UNKNOWN" -> MRGSAgeRangeLegalStatus.UNKNOWN
        "VERIFIED" -> MRGSAgeRangeLegalStatus.VERIFIED
        "SUPERVISED" -> MRGSAgeRangeLegalStatus.SUPERVISED
        "SUPERVISED_APPROVAL_PENDING" -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
        "CONSENT_NOT_GRANTED" -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
        "SUPERVISED_APPROVAL_DENIED" -> if (platform == MRGSPlatform.ANDROID || platform == MRGSPlatform.SAMSUNG) {
            // Denied stays denied only on ANDROID and SAMSUNG. Every other platform reports it as
            // approval pending.
            MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED
        } else {
            MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
        }

        else -> MRGSAgeRangeLegalStatus.EMPTY
    }

    builder.userLegalStatus = status
    if (platform == MRGSPlatform.AMAZON) {
        val userIdColumnIndex = cursor.getColumnIndex("userId")
        builder.userId = if (cursor.isNull(userIdColumnIndex)) null else cursor.getString(userIdColumnIndex)
    }

    if (platform == MRGSPlatform.ANDROID || platform == MRGSPlatform.SAMSUNG) {
        val installIdColumnIndex = cursor.getColumnIndex("installId")
        builder.installId = if (cursor.isNull(installIdColumnIndex)) null else cursor.getString(installIdColumnIndex)
    }

    val ageLowerColumnIndex = cursor.getColumnIndex("ageLower")
    // A null column leaves the bound null, which toLegalStatusJson later writes as -1.
    builder.ageLower = if (cursor.isNull(ageLowerColumnIndex)) null else cursor.getInt(ageLowerColumnIndex)
    val ageUpperColumnIndex = cursor.getColumnIndex("ageUpper")
    builder.ageUpper = if (cursor.isNull(ageUpperColumnIndex)) null else cursor.getInt(ageUpperColumnIndex)
    val dateColumnIndex = cursor.getColumnIndex("mostRecentApprovalDate")
    val dateString: String? = if (cursor.isNull(dateColumnIndex)) null else cursor.getString(dateColumnIndex)
    // Produces epoch milliseconds, or null when the column is null or does not parse.
    builder.mostRecentApprovalDate = try {
        dateString?.let { dateData ->
            if (dateData.endsWith("Z", ignoreCase = true)) {
                // Strings ending in Z are read with a literal Z and an explicit UTC zone, so the
                // clock fields are taken as UTC.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                dateFormat.parse(dateData)?.time
            } else {
                // Drop the colon from the zone offset so that the 'Z' pattern can parse it
                val offset = dateData.substring(0, dateData.length - 3) + dateData.substring(dateData.length - 2)
                // The numeric Z pattern expects an offset like +0530, so the "+05:30" form must
                // already have its colon dropped. The offset itself fixes the instant.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                dateFormat.parse(offset)?.time
            }
        }
    } catch (e: ParseException) {
        // Only ParseException is caught. A bad date is logged and skipped without failing the
        // whole response.
        MRGSLog.error("MRGSAgeGate couldn't parse 'mostRecentApprovalDate', cause: ", e)
        null
    }
}

internal suspend fun ContentResolver.queryAsync(
    uri: Uri,
    projection: Array<String>? = null,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    sortOrder: String? = null,
): Cursor? {
    // The signal is handed to query so that cancelling the caller can abort the provider's work.
    val cancellationSignal = CancellationSignal()

    val job = executorScope.async {
        try {
            val cursor = query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal)
            // Release the cursor if the job was cancelled while querying
            if (!isActive) {
                cursor?.close()
            }
            // A cursor returned to a cancelled job has already been closed above, so await never
            // hands it out.
            cursor
        } catch (e: OperationCanceledException) {
            val exception = CancellationException("Query was cancelled by provider")
            exception.initCause(e)
            throw exception
        }
    }

    return try {
        job.await()
    } catch (e: CancellationException) {
        // Cancelling the signal asks the provider to stop. The job then surfaces
        // OperationCanceledException as a CancellationException.
        cancellationSignal.cancel()
        job.cancel(e)
        throw e
    }
}

/**
 * A single thread serves every call and query, so they run one after another. SupervisorJob keeps
 * one failed job from cancelling the scope for later ones.
 */
private val executorScope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher() + SupervisorJob())

/**
 * Each status maps to its own event. Because the when has no else branch, a new enum value will
 * not compile until it is mapped here.
 */
internal fun toLegalStatusState(status: MRGSAgeRangeLegalStatus): AgeGateEvent = when (status) {
    MRGSAgeRangeLegalStatus.VERIFIED -> AgeGateEvent.Event100()
    MRGSAgeRangeLegalStatus.SUPERVISED -> AgeGateEvent.Event101()
    MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING -> AgeGateEvent.Event102()
    MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED -> AgeGateEvent.Event103()
    MRGSAgeRangeLegalStatus.UNKNOWN -> AgeGateEvent.Event104()
    MRGSAgeRangeLegalStatus.EMPTY -> AgeGateEvent.Event105()
}

/**
 * Every platform other than the three listed yields an empty string.
 */
internal fun MRGSPlatform.platformName(): String = when(this) {
    MRGSPlatform.ANDROID -> "google"
    MRGSPlatform.AMAZON -> "amazon"
    MRGSPlatform.SAMSUNG -> "samsung"
    else -> ""
}
