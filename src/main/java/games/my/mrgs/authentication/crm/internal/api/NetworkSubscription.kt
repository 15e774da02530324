package games.my.mrgs.authentication.crm.internal.api

import games.my.mrgs.authentication.crm.MRGSCRMNetwork

/**
 * Represents a subscription to a specific CRM network.
 *
 * @param network The CRM network.
 * @param subscribedAt When the subscription was made, 0 if missing.
 */
internal data class NetworkSubscription(
    val network: MRGSCRMNetwork,
    val subscribedAt: Long
)
