package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGSUtils
import games.my.mrgs.authentication.internal.AccessTokenStorage
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import games.my.mrgs.authentication.mygames.internal.api.SessionTokenAlreadyUsedException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the session token that the user took to a MyGames page (the e-mail subscription) until
 * the MRGS API confirms it. A confirmed token gives the user's MyGames credentials: they are saved
 * as the current credentials and onCredentialChanged gets the network's id. The token is kept in
 * the SDK's preferences, so a check that could not finish is run again at the next start; a token
 * the server has already confirmed (HTTP 410) is dropped.
 */
internal class SessionTokenManager(
    private val serverApi: ServerApi,
    private val authHost: () -> String,
    private val onCredentialChanged: (String) -> Unit,
) {
    private val mutex = Mutex()

    @Volatile
    private var sessionToken: String? = null

    fun updateAccessToken(token: String?) {
        sessionToken = token
        MRGSUtils.putString(KEY, token)
    }

    /** The pending token is dropped: the next MyGames page starts a new session. */
    fun refreshSessionToken() {
        updateAccessToken(null)
    }

    suspend fun restoreAndRunChecking() {
        if (sessionToken == null) {
            sessionToken = MRGSUtils.getString(KEY, null)
        }
        runChecking()
    }

    suspend fun runChecking() = mutex.withLock {
        val token = sessionToken ?: return@withLock
        try {
            val userId = MRGSUsers.getInstance().currentUserId?.takeIf { it.isNotEmpty() }
            val credentials = serverApi.checkAuthentication(token, authHost(), userId)
            AccessTokenStorage.getInstance().save(credentials)
            updateAccessToken(null)
            onCredentialChanged(MRGSMyGames.SOCIAL_ID)
        } catch (e: SessionTokenAlreadyUsedException) {
            MRGSLog.d("MRGSMyGamesAuth session token was already used: ${e.message}")
            updateAccessToken(null)
        } catch (e: Exception) {
            MRGSLog.d("MRGSMyGamesAuth session token is not confirmed yet: ${e.message}")
        }
    }

    private companion object {
        const val KEY = "games.my.mrgs.auth.mygames.session_token"
    }
}
