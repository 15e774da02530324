package games.my.mrgs.authentication.crm.internal.api

/**
 * Internal representation of a CRM deep link to a social network.
 *
 * @property url Deep link to the social network.
 * @property expiresAt Expiry time of the link, 0 if missing.
 * @property subscribed Whether the user is already subscribed to the network.
 */
internal data class SocialDeepLink(
    val url: String,
    val expiresAt: Long,
    val subscribed: Boolean
)
