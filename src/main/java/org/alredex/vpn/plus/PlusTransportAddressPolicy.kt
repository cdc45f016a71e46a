/*
 * Turns a transport target into the addresses to connect to, preferring its pinned IPv4 list over
 * a lookup supplied by the caller.
 */
package org.alredex.vpn.plus

import java.net.InetAddress

object PlusTransportAddressPolicy {
    fun resolve(
        target: PlusTransportTarget,
        systemLookup: (String) -> List<InetAddress>,
    ): List<InetAddress> =
        if (target.pinnedIpv4.isNotEmpty()) {
            target.pinnedIpv4.map(::ipv4Literal)
        } else {
            systemLookup(target.hostname)
        }

    private fun ipv4Literal(value: String): InetAddress {
        val parts = value.split('.').map { it.toIntOrNull() }
        require(parts.size == 4 && parts.all { it != null && it in 0..255 }) { "invalid IPv4 literal" }
        return InetAddress.getByAddress(parts.map { it!!.toByte() }.toByteArray())
    }
}
