package games.my.mrgs.authentication.mygames.internal.api

/**
 * The server has already given credentials for this session token (HTTP 410), so it is spent.
 */
internal class SessionTokenAlreadyUsedException(message: String?) : Exception(message)
