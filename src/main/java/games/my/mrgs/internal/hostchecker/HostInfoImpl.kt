/*
 * Immutable record of one reachable host: the URL string as given, the measured HEAD response time
 * in milliseconds and the HTTP status code, with a readable toString.
 */
package games.my.mrgs.internal.hostchecker

import games.my.mrgs.MRGSHostChecker

class HostInfoImpl(
    private val host: String,
    private val responseTimeMs: Long,
    private val httpStatusCode: Int
) : MRGSHostChecker.HostInfo {

    override fun getHost(): String = host

    override fun getHttpStatusCode(): Int = httpStatusCode

    override fun getResponseTimeMs(): Long = responseTimeMs

    override fun toString(): String {
        return "MRGSHostChecker.HostInfo(host='$host', responseTimeMs=$responseTimeMs, httpStatusCode=$httpStatusCode)"
    }
}
