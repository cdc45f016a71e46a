package org.alredex.vpn.plus

/**
 * An empty pinnedIpv4 means the hostname is resolved through the system lookup.
 */
data class PlusTransportTarget(
    val label: String,
    val hostname: String,
    val url: String,
    val pinnedIpv4: List<String> = emptyList(),
)
