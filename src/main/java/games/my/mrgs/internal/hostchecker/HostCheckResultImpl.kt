/*
 * Wraps one host check's outcome and keeps its own copies of the reachable and unreachable lists.
 */
package games.my.mrgs.internal.hostchecker

import games.my.mrgs.MRGSHostChecker

class HostCheckResultImpl(
    hosts: List<MRGSHostChecker.HostInfo>,
    unreachableHosts: List<MRGSHostChecker.UnreachableHostInfo>
) : MRGSHostChecker.HostCheckResult {

    private val hosts: List<MRGSHostChecker.HostInfo> = hosts.toList()
    private val unreachableHosts: List<MRGSHostChecker.UnreachableHostInfo> = unreachableHosts.toList()

    /**
     * Null when no host answered; HostChecker passes reachable hosts sorted fastest first, so this
     * is the quickest one.
     */
    override fun getBestHost(): MRGSHostChecker.HostInfo? = hosts.firstOrNull()

    override fun getHosts(): List<MRGSHostChecker.HostInfo> = hosts

    override fun getUnreachableHosts(): List<MRGSHostChecker.UnreachableHostInfo> = unreachableHosts
}
