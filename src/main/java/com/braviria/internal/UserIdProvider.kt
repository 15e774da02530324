/*
 * Exposes profile fields copied from BraviriaParams and resolves two user ids. An id set in the
 * params wins. Otherwise the id is fetched by reflection from the MRGS classes, but only if they
 * are on the classpath. Each class-presence check runs lazily once per instance, and a reflection
 * failure is logged and yields null.
 */
package com.braviria.internal

import com.braviria.BraviriaParams
import games.my.mrgs.MRGSUsers
import games.my.mrgs.internal.mygames.MyGamesUtils

internal class UserIdProvider(private val params: BraviriaParams) {

    val email: String? = params.userEmail
    val gender: BraviriaParams.Gender = params.userGender
    val age: Int = params.userAge

    /**
     * Each lazy value runs its class lookup on the first .value read and reuses the result
     * afterwards.
     */
    val mrgsAvailable = lazy { isMrgsPresent() }
    val myGamesAvailable = lazy { isMyGamesPresent() }

    fun getMyGamesUserId(): String? {
        var result = params.userMyGamesId
        if (result != null) return result
        if (myGamesAvailable.value) {
            result = try {
                // retrieveUserId is invoked as a static method, so the class object passed as the
                // receiver is ignored. A result that is not a String throws ClassCastException,
                // which the catch below handles.
                MyGamesUtils::class.java.getMethod("retrieveUserId")
                    .invoke(MyGamesUtils::class.java) as String?
            } catch (e: Throwable) {
                AdsLogger.CORE.error(e) { myGamesErrorMessage() }
                // result still holds the null params value here, so a failure returns null.
                return result
            }
        }
        return result
    }

    fun getMrgsUserId(): String? {
        var result = params.userId
        if (result != null) return result
        if (mrgsAvailable.value) {
            result = try {
                // getInstance is invoked statically, and getCurrentUserId is then called on the
                // object it returns. A failure in either step, or a result that is not a String,
                // lands in the catch.
                val instance = MRGSUsers::class.java.getMethod("getInstance")
                    .invoke(MRGSUsers::class.java)
                MRGSUsers::class.java.getMethod("getCurrentUserId").invoke(instance) as String?
            } catch (e: Throwable) {
                AdsLogger.CORE.error(e) { mrgsErrorMessage() }
                // As above, result is still null here, so any failure yields null.
                return result
            }
        }
        return result
    }

    private companion object {

        fun myGamesErrorMessage() = "Couldn't get MRGS sezam user id"

        fun mrgsErrorMessage() = "Couldn't get MRGS user id"

        fun isMrgsPresent() = isClassPresent("games.my.mrgs.MRGSUsers")

        fun isMyGamesPresent() = isClassPresent("games.my.mrgs.internal.mygames.MyGamesUtils")

    }

}
