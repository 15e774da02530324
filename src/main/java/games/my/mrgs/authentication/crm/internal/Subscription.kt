package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription

internal data class Subscription(
    override val network: MRGSCRMNetwork,
    override val subscribedAt: Long,
) : MRGSCRMSubscription {

    /**
     * Uses the public interface name instead of the data class default "Subscription(...)".
     */
    override fun toString(): String {
        return "MRGSCRMSubscription(network=$network, subscribedAt=$subscribedAt)"
    }
}
