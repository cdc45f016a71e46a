package org.alredex.vpn.plus

/**
 * Apps captured by the VPN together with its virtual route and DNS server;
 * only the canonical sorted package list, the fake IPv4 route and the virtual DNS address are accepted.
 */
data class SmartVpnCapturePlan(
    val allowedAppPackages: List<String>,
    val virtualRoutes: List<String>,
    val vpnDnsServer: String,
) {
    init {
        require(allowedAppPackages.isNotEmpty()) { "At least one supported app required" }
        require(allowedAppPackages == allowedAppPackages.distinct().sorted()) { "Canonical app package list required" }
        // Only the single fake prefix may be routed, so capture never widens to other traffic.
        require(virtualRoutes == listOf(SmartVpnCapturePlanner.FAKE_IPV4_ROUTE)) { "Unexpected VPN route; no broad CIDR or 0/0 allowed" }
        // The DNS address lies inside the routed prefix, so DNS queries from captured apps enter
        // the tunnel.
        require(vpnDnsServer == SmartVpnCapturePlanner.VIRTUAL_DNS_IP) { "DNS must be inside routed virtual prefix" }
    }
}
