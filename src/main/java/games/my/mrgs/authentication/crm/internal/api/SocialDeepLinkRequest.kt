package games.my.mrgs.authentication.crm.internal.api

import games.my.mrgs.authentication.crm.MRGSCRMNetwork

/**
 * Internal request model for CRM social network deep link.
 *
 * @property network Target CRM network.
 * @property userId User ID in the game.
 * @property lang Language for messages and localization.
 * @property email Optional e-mail address.
 * @property accessToken Optional access token.
 * @property country Optional country.
 * @property language Optional language.
 * @property platform Optional platform identifier.
 * @property sessionToken Optional session token.
 * @property customHost Optional custom host.
 * @property sezamUserId Optional Sezam user ID.
 */
internal data class SocialDeepLinkRequest(
    val network: MRGSCRMNetwork,
    val userId: String,
    val lang: String,
    val email: String? = null,
    val accessToken: String? = null,
    val country: String? = null,
    val language: String? = null,
    val platform: String? = null,
    val sessionToken: String? = null,
    val customHost: String? = null,
    val sezamUserId: String? = null
)
