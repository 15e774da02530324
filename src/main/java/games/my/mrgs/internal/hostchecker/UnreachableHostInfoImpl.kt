package games.my.mrgs.internal.hostchecker

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSHostChecker

/**
 * Immutable result for one host that could not be reached; error carries the MRGSHostChecker
 * error code and the cause's message.
 */
class UnreachableHostInfoImpl(
    private val host: String,
    private val error: MRGSError
) : MRGSHostChecker.UnreachableHostInfo {

    override fun getHost(): String = host

    override fun getError(): MRGSError = error

    override fun toString(): String {
        return "MRGSHostChecker.UnreachableHostInfo(host='$host', error=$error)"
    }
}
