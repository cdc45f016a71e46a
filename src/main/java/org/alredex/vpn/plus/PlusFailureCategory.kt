package org.alredex.vpn.plus

import java.util.Locale

/**
 * Sorts a recorded failure text into the layer it points at.
 */
object PlusFailureCategory {
    /**
     * Checked in this order, so a combined "network …; endpoint …" text is filed under its most
     * specific endpoint cause rather than its generic "network" prefix.
     */
    private val markers = listOf(
        PlusProbeLayer.DNS to listOf("resolve"),
        PlusProbeLayer.HANDSHAKE to listOf("native initialization", "server hello", "handshake timed out"),
        PlusProbeLayer.TUN to listOf("доступ к vpn", "vpn permission", "tunnel configuration", "establishment", "forwarding"),
        PlusProbeLayer.ROUTE to listOf("location", "smart routing", "приложени", "snapshot", "маршрут", "cidr"),
        PlusProbeLayer.TRANSPORT to listOf("network", "transport failure", "closed", "keepalive"),
    )

    /**
     * Null or a text with no known marker gives UNKNOWN.
     */
    fun fromMessage(message: String?): PlusProbeLayer {
        val text = message?.lowercase(Locale.ROOT) ?: return PlusProbeLayer.UNKNOWN
        return markers.firstOrNull { (_, words) -> words.any { it in text } }?.first ?: PlusProbeLayer.UNKNOWN
    }
}
