package games.my.mrgs.authentication.crm.internal.api

/**
 * The CRM part of the MRGS API: a user's subscriptions and the deep links that subscribe.
 */
internal interface CrmAuthApi {
    suspend fun requestCrmToken(userId: String, lang: String?, sezamUserId: String?): List<NetworkSubscription>

    suspend fun requestSession(request: SocialDeepLinkRequest): SocialDeepLink
}
