/*
 * Immutable value holder that presents a stored agreement record through the
 * MRGSGDPRAcceptedAgreement interface. Every getter returns its constructor argument unchanged,
 * and toString prints all five fields.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement

internal class AcceptedAgreement(
    private val version: Int,
    private val date: Long,
    private val isAdvertisingAccepted: Boolean,
    private val publisher: String,
    private val hash: String
) : MRGSGDPRAcceptedAgreement {
    override fun getDate(): Long = date

    override fun getGDPRHash(): String = hash

    override fun getPublisher(): String = publisher

    override fun getVersion(): Int = version

    override fun isAdvertisingAccepted(): Boolean = isAdvertisingAccepted

    override fun toString(): String {
        return "AcceptedAgreement(version=$version, date=$date, isAdvertisingAccepted=$isAdvertisingAccepted, " +
            "publisher='$publisher', hash='$hash')"
    }
}
