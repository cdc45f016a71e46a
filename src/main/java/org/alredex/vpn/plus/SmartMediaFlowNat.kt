/*
 * Translates packets between clients and real servers that the clients reach through fake IPv4
 * addresses. sendToTosha finds or creates a Connection for the packet's tuple, gets the real
 * address from the registry, and rewrites the destination IP and source port. receiveFromTosha
 * finds the same Connection through the reverse map and restores the fake source IP and the client
 * port. Both maps change together under the instance lock, and replies resolve only after an
 * outbound packet has created the flow.
 */
package org.alredex.vpn.plus

class SmartMediaFlowNat(
    private val registry: SmartFakeIpRegistry,
    private val maxFlows: Int = 4096,
    private val maxIdleMs: Long = 2 * 60_000L,
) {
    init {
        // Allows from 1 to 65,535 flows, and an idle limit from one second to one hour.
        require(maxFlows in 1..65_535) { "Invalid NAT flow limit" }
        require(maxIdleMs in 1_000L..60L * 60_000L) { "Invalid NAT idle limit" }
    }

    /**
     * Keyed by the client's original protocol, source, port, fake destination and port.
     */
    private val flows = HashMap<String, Connection>()
    /**
     * Keyed by the translated tuple as a server reply carries it.
     */
    private val reverse = HashMap<String, Connection>()
    /**
     * Next candidate synthetic port, which cycles from 32,000 to 59,999.
     */
    private var nextSyntheticPort = 32_000
    private var lastReapAtMs = -1L
    /**
     * Falls between 1 and 5 seconds, so the default two-minute idle limit gives 5,000 ms.
     */
    private val reapIntervalMs = minOf(5_000L, maxIdleMs)

    sealed class Result {
        data class Forward(val bytes: ByteArray, val verifiedDomain: String? = null) : Result()
        data class Drop(val reason: String) : Result()
    }

    @Synchronized
    fun sendToTosha(input: ByteArray, nowMs: Long): Result {
        // Negative times are refused because -1 marks a reap that has not run yet.
        if (nowMs < 0L) return Result.Drop("INVALID_CLOCK")
        val parsed = try {
            SmartIpv4Packets.parse(input)
        } catch (e: SmartIpv4Packets.Invalid) {
            return Result.Drop("INVALID_IPV4")
        }
        // Only fake-IP destinations are translated, and the virtual DNS address is excluded.
        if (!SmartIpv4Packets.fakeIpInReservedRange(parsed.destinationIp) ||
            parsed.destinationIp == SmartVpnCapturePlanner.VIRTUAL_DNS_IP
        ) {
            return Result.Drop("UNEXPECTED_TUN_DESTINATION")
        }
        maybeReap(nowMs)
        val flowId = flowKey(parsed)
        val connection = flows[flowId] ?: run {
            // When the table is full, a forced reap may free idle slots before the flow is
            // refused.
            if (flows.size >= maxFlows) reap(nowMs)
            if (flows.size >= maxFlows) return Result.Drop("NAT_CAPACITY_EXHAUSTED")
            val target = registry.beginFlow(parsed.destinationIp, flowId, nowMs)
                ?: return Result.Drop("MISSING_OR_EXPIRED_FAKEIP")
            val syntheticPort =
                selectPort(parsed, target.realIpv4) ?: run {
                    // Closes the registry flow begun above, so it is not left open without a NAT
                    // entry.
                    registry.closeFlow(flowId)
                    return Result.Drop("PORT_SPACE_EXHAUSTED")
                }
            val created =
                Connection(
                    id = flowId,
                    clientIp = parsed.sourceIp,
                    clientPort = parsed.sourcePort,
                    fakeDestinationIp = parsed.destinationIp,
                    realDestinationIp = target.realIpv4,
                    realDestinationPort = parsed.destinationPort,
                    verifiedDomain = target.normalizedDomain,
                    translatedClientPort = syntheticPort,
                    protocol = parsed.protocol,
                    lastActivityMs = nowMs,
                )
            flows[flowId] = created
            // Lets replies from the real server resolve to this connection.
            reverse[reverseKey(created.protocol, created.clientIp, created.realDestinationIp,
                created.realDestinationPort, created.translatedClientPort)] = created
            created
        }
        // Each packet in either direction restarts the idle timer.
        connection.lastActivityMs = nowMs
        return Result.Forward(
            SmartIpv4Packets.rewrite(
                parsed,
                destinationIp = connection.realDestinationIp,
                sourcePort = connection.translatedClientPort,
            ),
            connection.verifiedDomain,
        )
    }

    @Synchronized
    fun receiveFromTosha(input: ByteArray, nowMs: Long): Result {
        if (nowMs < 0L) return Result.Drop("INVALID_CLOCK")
        val parsed = try {
            SmartIpv4Packets.parse(input)
        } catch (e: SmartIpv4Packets.Invalid) {
            return Result.Drop("INVALID_IPV4")
        }
        maybeReap(nowMs)
        // In a reply the client is the destination and the server is the source, so the fields are
        // swapped into reverse-key order.
        val connection =
            reverse[reverseKey(parsed.protocol, parsed.destinationIp, parsed.sourceIp,
                parsed.sourcePort, parsed.destinationPort)]
                ?: return Result.Drop("UNMAPPED_SERVER_RESPONSE")
        connection.lastActivityMs = nowMs
        val rewritten = SmartIpv4Packets.rewrite(
            parsed,
            sourceIp = connection.fakeDestinationIp,
            destinationPort = connection.clientPort,
        )
        // TCP flags byte sits at offset 13 of the TCP header; 0x04 is RST.
        val tcpFinished =
            parsed.protocol == SmartIpv4Packets.TCP &&
                (parsed.bytes[parsed.transportOffset + 13].toInt() and 0x04) != 0
        // A reset drops both mappings and closes the registry flow once the packet has been
        // rewritten.
        if (tcpFinished) release(connection)
        return Result.Forward(rewritten)
    }

    private fun flowKey(input: SmartIpv4Packets.Parsed): String =
        listOf(
            input.protocol,
            input.sourceIp,
            input.sourcePort,
            input.destinationIp,
            input.destinationPort,
        ).joinToString("|")

    private fun reverseKey(
        protocol: Int,
        clientIp: String,
        serverIp: String,
        serverPort: Int,
        clientPort: Int,
    ) = listOf(protocol, clientIp, serverIp, serverPort, clientPort).joinToString("|")

    private fun selectPort(input: SmartIpv4Packets.Parsed, serverIp: String): Int? {
        val original =
            reverseKey(
                input.protocol,
                input.sourceIp,
                serverIp,
                input.destinationPort,
                input.sourcePort,
            )
        // The client's own port is kept unless another flow already uses that tuple toward the
        // same real server.
        if (original !in reverse) return input.sourcePort
        // The 28,000 tries reach each port from 32,000 to 59,999 once; for example, candidate
        // 59,999 moves the counter to 60,000, which wraps it to 32,000.
        repeat(28_000) {
            val candidate = nextSyntheticPort++
            if (nextSyntheticPort >= 60_000) nextSyntheticPort = 32_000
            val key =
                reverseKey(
                    input.protocol,
                    input.sourceIp,
                    serverIp,
                    input.destinationPort,
                    candidate,
                )
            if (key !in reverse) return candidate
        }
        return null
    }

    private fun release(connection: Connection) {
        flows.remove(connection.id)
        reverse.remove(
            reverseKey(
                connection.protocol,
                connection.clientIp,
                connection.realDestinationIp,
                connection.realDestinationPort,
                connection.translatedClientPort,
            )
        )
        registry.closeFlow(connection.id)
    }

    private fun maybeReap(nowMs: Long) {
        val last = lastReapAtMs
        // Reaps on first use, when the clock has moved backwards, or once the interval has passed.
        if (last < 0L || nowMs < last || nowMs - last >= reapIntervalMs) {
            reap(nowMs)
        }
    }

    private fun reap(nowMs: Long) {
        lastReapAtMs = nowMs
        // Idle flows are collected first, so release does not change the map while it is being
        // read; flows with activity later than nowMs are kept.
        flows.values
            .filter { nowMs >= it.lastActivityMs && nowMs - it.lastActivityMs >= maxIdleMs }
            .toList()
            .forEach(::release)
        registry.reapExpired(nowMs)
    }

    @Synchronized fun purgeAt(nowMs: Long) = reap(nowMs)

    @Synchronized
    fun reset() {
        flows.values.toList().forEach(::release)
        // Makes the next packet reap at once.
        lastReapAtMs = -1L
    }

    @Synchronized fun activeCount() = flows.size

    /**
     * One object per flow, shared by both maps; lastActivityMs is its only mutable field.
     */
    private data class Connection(
        val id: String,
        val clientIp: String,
        val clientPort: Int,
        val fakeDestinationIp: String,
        val realDestinationIp: String,
        val realDestinationPort: Int,
        val verifiedDomain: String,
        val translatedClientPort: Int,
        val protocol: Int,
        var lastActivityMs: Long,
    )
}
