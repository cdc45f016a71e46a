/*
 * Checks the tunnel address first and, only if it passes, pairs it with the effective routes
 * derived from the validated list.
 */
package org.alredex.vpn.plus

object PlusTunnelStartPolicy {
    fun decide(tunnelAddress: String, validatedRoutes: List<PlusSplitRoute>): PlusTunnelStartDecision {
        if (!PlusTunnelAddress.isValid(tunnelAddress)) {
            return PlusTunnelStartDecision.InvalidTunnelAddress
        }
        return PlusTunnelStartDecision.Ready(
            tunnelAddress = tunnelAddress,
            routes = PlusSplitRoutePolicy.effectiveRoutesFor(validatedRoutes)
        )
    }
}
