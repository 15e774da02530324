/*
 * Fetches the user's age signals from Google Play and converts them into AgeRangeResponseData.
 * fetchAgeRange moves to the IO dispatcher and turns the Play task callbacks into a suspending
 * call. The success listener builds the response data, and the failure listener wraps known
 * exception types in the module's own exceptions. The Play client is created lazily and cached in
 * a field that later calls reuse.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import games.my.mrgs.age.gate.internal.exceptions.ApiException as P_ApiException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class GoogleAgeGate: BaseAgeGate() {
    override val logTag = "MRGSGoogleAgeGate"
    override val errorDomain = "com.google"
    override val platform = MRGSPlatform.ANDROID

    /**
     * Null until getAgeSignalsClient first creates the client, then reused.
     */
    private var ageSignalsClient: AgeSignalsManager? = null

    override suspend fun fetchAgeRange(context: Context): AgeRangeResponseData = withContext(Dispatchers.IO) {
        // Suspends until a task listener resumes it; the isActive checks stop a cancelled or
        // already resumed continuation from being resumed again.
        suspendCancellableCoroutine { continuation ->
            try{
                getAgeSignalsClient(context)
                    .checkAgeSignals(AgeSignalsRequest.builder().build()).addOnSuccessListener { ageSignalsResponse ->
                        val data = AgeRangeResponseData {
                            // Maps the verification status code of the age signals response
                            this.userLegalStatus = when(ageSignalsResponse.userStatus()){
                                // For example, a userStatus of 2 yields
                                // SUPERVISED_APPROVAL_PENDING, and any value outside 0 to 4 falls
                                // through to EMPTY.
                                0 -> MRGSAgeRangeLegalStatus.VERIFIED
                                1 -> MRGSAgeRangeLegalStatus.SUPERVISED
                                2 -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_PENDING
                                3 -> MRGSAgeRangeLegalStatus.SUPERVISED_APPROVAL_DENIED
                                4 -> MRGSAgeRangeLegalStatus.UNKNOWN
                                else -> MRGSAgeRangeLegalStatus.EMPTY
                            }

                            this.installId = ageSignalsResponse.installId()
                            this.ageLower = ageSignalsResponse.ageLower()
                            this.ageUpper = ageSignalsResponse.ageUpper()
                            // Converts the approval Date to epoch milliseconds and stays null when
                            // no date is returned.
                            this.mostRecentApprovalDate = ageSignalsResponse.mostRecentApprovalDate()?.time
                        }
                        if (continuation.isActive) continuation.resume(data)
                    }.addOnFailureListener { exception ->
                        val errorMessage = exception.message ?: "unknown error"
                        // Rewraps failures so callers see the platform code: age signal errors
                        // keep their errorCode, Play API errors keep their statusCode, and other
                        // exceptions pass through unchanged.
                        val exception = when(exception){
                            is AgeSignalsException -> {
                                AgeRangeApiException(
                                    code = exception.errorCode,
                                    message = errorMessage
                                )
                            }
                            is ApiException -> {
                                P_ApiException(
                                    code = exception.statusCode,
                                    message = errorMessage,
                                )
                            }
                            else -> {
                                exception
                            }
                        }
                        if (continuation.isActive) continuation.resumeWithException(exception)
                    }
            }
            catch (e: Throwable){
                // Synchronous throws, for example from client creation or request building, also
                // reach the caller as an exception instead of escaping the coroutine block.
                if (continuation.isActive) continuation.resumeWithException(e)
            }
        }
    }

    fun getAgeSignalsClient(context: Context): AgeSignalsManager {
        // Double-checked lazy init: the outer read skips the lock once the client is cached, and
        // the inner read ensures racing threads create only one client.
        return this.ageSignalsClient ?: synchronized(this) {
            this.ageSignalsClient ?: AgeSignalsManagerFactory.create(context).apply {
                ageSignalsClient = this
            }
        }
    }
}
