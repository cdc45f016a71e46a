/*
 * Turns one captured IPv4 packet into a reply packet. Traffic not aimed at the virtual DNS
 * address's UDP port 53 returns null. A payload outside the allowed size throws. A valid query
 * goes to exchange.handleUdp, and its answer is wrapped in UDP.
 */
package org.alredex.vpn.plus

import java.io.IOException

/**
 * Connects the SmartDns TUN-captured UDP DNS packets to the exchange pipeline.
 */
class SmartDnsTunAdapter(
    private val exchange: SmartDnsExchange,
) {

    @Throws(IOException::class)
    fun responseFor(
        rawPacket: ByteArray,
        appPackage: String?,
        nowMs: Long,
    ): ByteArray? {
        val packet = SmartIpv4Packets.parse(rawPacket)

        // Only UDP queries to the captured resolver address on port 53 are handled.
        if (packet.protocol != SmartIpv4Packets.UDP ||
            packet.destinationIp != SmartVpnCapturePlanner.VIRTUAL_DNS_IP ||
            packet.destinationPort != 53
        ) {
            return null
        }
        // 12 bytes is the fixed DNS header, so a shorter payload cannot be a query.
        if (packet.payload.size !in 12..SmartDnsWire.MAX_WIRE_BYTES) {
            throw SmartIpv4Packets.Invalid("Bad captured DNS query size")
        }

        val dnsResponse = exchange.handleUdp(
            rawQuery = packet.payload,
            appPackage = appPackage,
            nowMs = nowMs,
        )

        // Swapping addresses and ports makes the reply come from the virtual resolver back to the
        // querying socket.
        return SmartIpv4Packets.udp(
            sourceIp = packet.destinationIp,
            destinationIp = packet.sourceIp,
            sourcePort = packet.destinationPort,
            destinationPort = packet.sourcePort,
            payload = dnsResponse,
            0,
        )
    }
}
