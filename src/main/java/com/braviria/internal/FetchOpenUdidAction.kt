/*
 * Suspend action that builds an AdIdInfo from the "openUdid" string in the owner's shared
 * preferences, stores it as the owner's cachedResult and returns it. If that fails, it logs and
 * returns null.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope

internal class FetchOpenUdidAction(
    private val owner: OpenUdidProvider,
) : suspend (CoroutineScope) -> AdIdInfo? {
    override suspend fun invoke(scope: CoroutineScope): AdIdInfo? = try {
        // A missing key gives an empty id, and limitAdTracking is always false here.
        owner.cachedResult = AdIdInfo(
            limitAdTracking = false,
            id = owner.sharedPreferences.getString("openUdid", "").orEmpty()
        )
        owner.cachedResult
    } catch (ex: Exception) {
        AdsLogger.CORE.error(ex) { mrgsErrorMessage() }
        null
    }

    private companion object {
        private fun mrgsErrorMessage() = "Couldn't request MRGS device id"
    }
}
