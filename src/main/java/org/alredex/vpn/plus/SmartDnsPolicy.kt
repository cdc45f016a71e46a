/*
 * Turns a route decision and a verified upstream answer into a plan. Blocked routes and missing
 * addresses are blocked, and direct routes keep the real address. Otherwise a virtual address is
 * leased from the fake-IP registry.
 */
package org.alredex.vpn.plus

class SmartDnsPolicy(
    private val routes: SmartRoutePolicy,
    private val fakeIp: SmartFakeIpRegistry,
    private val qaVirtualizeChromeDirect: Boolean = false,
) {
    fun onVerifiedA(
        appPackage: String?,
        host: String,
        upstreamIpv4: String?,
        nowMs: Long,
        ttlMs: Long,
    ): SmartDnsPlan {
        val decision = routes.decide(appPackage, host, SmartDomainSource.VERIFIED_SYSTEM_DNS)
        if (decision.exit == SmartExit.BLOCK) return SmartDnsPlan.Block(SmartDnsBlockCause.ROUTE_POLICY_REFUSED)
        if (upstreamIpv4 == null) return SmartDnsPlan.Block(SmartDnsBlockCause.INVALID_UPSTREAM_ANSWER)
        // The flag and package check sends that one package's direct A answers through the virtual
        // lease path as well.
        if (
            decision.exit == SmartExit.DIRECT_ANDROID &&
            (!qaVirtualizeChromeDirect || appPackage != "com.android.chrome")
        ) {
            return SmartDnsPlan.DirectAnswer(upstreamIpv4)
        }
        // A null lease becomes a Block, which SmartDnsExchange answers with SERVFAIL.
        val fake = fakeIp.assign(host, upstreamIpv4, nowMs, ttlMs)
            ?: return SmartDnsPlan.Block(SmartDnsBlockCause.NO_VIRTUAL_LEASE_AVAILABLE)
        return SmartDnsPlan.FakeAnswer(fake)
    }

    fun onVerifiedAaaa(appPackage: String?, host: String): SmartAaaaPlan =
        when (routes.decide(appPackage, host, SmartDomainSource.VERIFIED_SYSTEM_DNS).exit) {
            SmartExit.DIRECT_ANDROID -> SmartAaaaPlan.PASS_THROUGH
            SmartExit.VIA_TOSHA_WSS -> SmartAaaaPlan.NO_DATA
            SmartExit.BLOCK -> SmartAaaaPlan.BLOCK
        }
}
