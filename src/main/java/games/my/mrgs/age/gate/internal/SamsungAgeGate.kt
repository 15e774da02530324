/*
 * Asks the Samsung Galaxy Store's content provider for the user's age signal and turns the
 * returned Bundle into age range data for the base age gate. fetchAgeRange runs on the IO
 * dispatcher and works in order: it checks that the store is installed and recent enough, calls
 * the provider, and rejects a null reply or a nonzero result code. It then returns response data
 * whose builder block fills fields through parseAgeRange. Store problems surface as
 * AgeRangeApiException and provider failures as ApiException.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import games.my.mrgs.age.gate.internal.exceptions.ApiException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SamsungAgeGate : BaseAgeGate() {
    override val logTag: String = "MRGSSamsungAgeGate"

    /**
     * Also serves as the error domain for this gate.
     */
    private val storePackage = "com.samsung"

    override val errorDomain: String
        get() = storePackage
    override val platform: MRGSPlatform
        get() = MRGSPlatform.SAMSUNG

    override suspend fun fetchAgeRange(context: Context): AgeRangeResponseData {
        return withContext(Dispatchers.IO) {
            enforceStoreVersion(context)

            val cursor = context.contentResolver.callAsync(
                Uri.parse("content://com.sec.android.app.samsungapps.provider.ASAA/settings"),
                "getAgeSignalResult"
            )
            requireNotNull(cursor) { "Couldn't request age range, cause: response is null" }

            // A missing result_code defaults to 1, so an absent code counts as failure.
            val code = cursor.getInt("result_code", 1)
            if (code != 0) {
                val message = cursor.getString("result_message", "unknown error")
                throw ApiException(code, message)
            }

            // Parsing is deferred into the builder block, where this is the Builder that
            // parseAgeRange fills.
            AgeRangeResponseData(block = {
                parseAgeRange(cursor, this)
            })
        }
    }

    private fun enforceStoreVersion(context: Context) {
        try {
            val packageInfo = context.packageManager.getApplicationInfo(
                "com.sec.android.app.samsungapps",
                PackageManager.GET_META_DATA
            )
            val version = packageInfo.metaData?.getFloat(
                "com.sec.android.app.samsungapps.AccountabilityActProvider.version",
                0f
            )

            // A null version means the store has no metadata, and a missing key yields 0f, so both
            // fail the 1.0 minimum.
            if (version == null || version < 1.0f) {
                throw AgeRangeApiException(
                    ResponseStatus.PLAY_STORE_VERSION_OUTDATED.code,
                    "Samsung Galaxy Store version must be 4.6.03.1 or higher"
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // An uninstalled store is reported with the not-found status code.
            val code = ResponseStatus.PLAY_STORE_NOT_FOUND.code
            val message = "Samsung Galaxy Store is not found: ${e.message}"
            throw AgeRangeApiException(code, message)
        }
    }

    companion object {
        private fun parseAgeRange(cursor: Bundle, builder: AgeRangeResponseData.Builder) {
            builder.installId = cursor.getString("installID", null)

            // A missing or unrecognised status string maps to EMPTY rather than failing.
            val userStatus = when (cursor.getString("userStatus", "")) {
                "SUPERVISED" -> MRGSAgeRangeLegalStatus.SUPERVISED
                "VERIFIED" -> MRGSAgeRangeLegalStatus.VERIFIED
                "SUPERVISED_APPROVAL_PENDING" -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
                "UNKNOWN" -> MRGSAgeRangeLegalStatus.UNKNOWN
                "SUPERVISED_APPROVAL_DENIED" -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED
                else -> MRGSAgeRangeLegalStatus.EMPTY
            }
            builder.userLegalStatus = userStatus

            // Missing or non-numeric values become null: "13" gives 13, while "" or "13+" gives
            // null.
            builder.ageLower = cursor.getString("ageLower", "").toIntOrNull()
            builder.ageUpper = cursor.getString("ageUpper", "").toIntOrNull()

            val recentApprovalDate = cursor.getString("mostRecentApprovalDate", null)?.let { date ->
                try {
                    // The date is read as midnight UTC and stored as epoch milliseconds.
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(date)?.time
                } catch (e: Exception) {
                    // A malformed date is logged and left null, and the other fields are still
                    // kept.
                    MRGSLog.error(
                        "MRGSDSamsungAgeGate couldn't parse $date as 'mostRecentApprovalDate', cause: ",
                        e
                    )
                    null
                }
            }
            builder.mostRecentApprovalDate = recentApprovalDate
        }
    }
}
