/*
 * Immutable value behind the MRGSCRMSubscription interface, pairing a network with its
 * subscribedAt number; as a data class it compares equal when both fields match.
 */
package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription

internal data class Subscription(
    private val network: MRGSCRMNetwork,
    private val subscribedAt: Long,
) : MRGSCRMSubscription {

    override fun getNetwork() = network

    override fun getSubscribedAt() = subscribedAt

    override fun toString(): String {
        return "MRGSCRMSubscription(network=$network, subscribedAt=$subscribedAt)"
    }
}
