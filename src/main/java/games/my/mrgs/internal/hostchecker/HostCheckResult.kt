/*
 * Carries one host-check outcome as fixed values: the host, the response time in milliseconds and
 * the HTTP status code. These are exposed through HostInfo getters and a readable toString.
 */
package games.my.mrgs.internal.hostchecker

import games.my.mrgs.MRGSHostChecker

class HostCheckResult(
    private val host: String,
    private val responseTimeMs: Long,
    private val httpStatusCode: Int
) : MRGSHostChecker.HostInfo {

    override fun getHost(): String {
        return host
    }

    override fun getHttpStatusCode(): Int {
        return httpStatusCode
    }

    override fun getResponseTimeMs(): Long {
        return responseTimeMs
    }

    /**
     * Wraps the host in quotes; the numbers are printed as they are.
     */
    override fun toString(): String {
        return "MRGSHostChecker.HostInfo(host='$host', responseTimeMs=$responseTimeMs, httpStatusCode=$httpStatusCode)"
    }
}
