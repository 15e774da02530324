package games.my.mrgs.authentication.mygames.internal.api

import games.my.mrgs.authentication.internal.InternalCredentials

/**
 * The MRGS API calls of the MyGames account: confirming a session token that the user used on a
 * MyGames page gives that user's credentials.
 */
internal interface ServerApi {
    suspend fun checkAuthentication(sessionToken: String, authHost: String, userId: String?): InternalCredentials
}
