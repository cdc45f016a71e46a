/*
 * Outcome of a tunnel-start check: a ready address with routes, or a rejected address.
 */
package org.alredex.vpn.plus

sealed class PlusTunnelStartDecision {
    data class Ready(
        val tunnelAddress: String,
        val routes: List<PlusSplitRoute>
    ) : PlusTunnelStartDecision()

    data object InvalidTunnelAddress : PlusTunnelStartDecision()
}
