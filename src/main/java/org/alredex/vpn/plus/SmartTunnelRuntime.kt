/*
 * Carries raw IP packets between the TUN interface and an encrypted tunnel, and answers DNS for
 * the virtual DNS address. fromTun parses each packet from TUN. DNS queries are resolved on a
 * worker pool through SmartDnsTunAdapter. Reserved-range destinations go through SmartMediaFlowNat
 * to sendEncryptedRawIp, unless qaFullIpv4 routes a Chrome flow to a direct TCP or UDP handler.
 * fromWss takes decrypted packets back: it completes pending tunnelled DNS queries by port and
 * transaction id, and passes the rest through the NAT to replyToTun. The stopped flag gates both
 * entry points and the resolver, and close sets it once.
 */
package org.alredex.vpn.plus

import android.net.Network
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The callbacks are supplied by the owner. sendEncryptedRawIp and the protect functions report
 * success as a Boolean. verifiedOwner maps a raw packet to a package name, or null when the owner
 * is unknown.
 */
class SmartTunnelRuntime(
    private val tunnelAddress: String,
    private val underlyingNetwork: Network,
    physicalDnsServers: List<InetAddress>,
    domains: Set<String>,
    private val sendEncryptedRawIp: (ByteArray) -> Boolean,
    private val replyToTun: (ByteArray) -> Unit,
    private val protectSocket: (DatagramSocket) -> Boolean,
    private val qaFullIpv4: Boolean = false,
    private val qaFixturesEnabled: Boolean = false,
    private val protectTcpSocket: (Socket) -> Boolean = { false },
    private val verifiedOwner: ((ByteArray) -> String?)? = null,
    private val observeEgress: ((ByteArray, String?) -> Unit)? = null,
) : Closeable {
    private val stopped = AtomicBoolean(false)
    // qaSeen, qaIpv6Seen and qaWssSeen only cap or thin diagnostic logging. qaSeen is shared by
    // the DNS and IPv4 paths, so together they log at most 20 lines.
    private val qaSeen = AtomicInteger(0)
    private val qaIpv6Seen = AtomicInteger(0)
    private val qaWssSeen = AtomicInteger(0)
    // Keyed by the local source port of a tunnelled DNS query. queryProtected registers an entry
    // and fromWss completes it.
    private val pending = ConcurrentHashMap<Int, PendingDns>()
    private val generatedPort = AtomicInteger(44_000)
    // Uses at most the first three IPv4 physical DNS servers and ignores IPv6 servers. If no IPv4
    // server is present, it falls back to 1.1.1.1.
    private val registeredDns = physicalDnsServers.filterIsInstance<Inet4Address>().take(3).ifEmpty { listOf(
        InetAddress.getByName("1.1.1.1") as Inet4Address, ) }
    // Destination of tunnelled queries. fromWss recognises their replies by this source address
    // and port 53.
    private val protectedDns = InetAddress.getByName("1.1.1.1")
    // The same lease registry is shared by the NAT, the DNS policy and the direct-flow paths. A
    // lease opened with beginFlow must be released with closeFlow.
    private val leases = SmartFakeIpRegistry(4096, 8192, qaFixturesEnabled)
    private val nat = SmartMediaFlowNat(leases, 4096)
    // These sets hold the keys of flows already committed to the direct path. Later packets of
    // such a flow skip owner checks, and the handlers' close callbacks remove the key.
    private val qaPinnedChromeDirect = ConcurrentHashMap.newKeySet<String>()
    private val qaPinnedChromeUdp = ConcurrentHashMap.newKeySet<String>()
    private val qaSmokeProbe = "org.alredex.vpn.smokeprobe"
    // Built only in qaFullIpv4 mode. When a flow closes, the callback unpins it and frees its
    // lease.
    private val qaDirect = if (qaFullIpv4) PlusQaDirectTcp(
        underlyingNetwork = underlyingNetwork,
        protectSocket = protectTcpSocket,
        replyToTun = replyToTun,
        onClosed = { flowKey ->
            qaPinnedChromeDirect.remove(flowKey)
            leases.closeFlow(flowKey)
        },
    ) else null
    private val qaDirectUdp = if (qaFullIpv4) PlusQaDirectUdp(
        network = underlyingNetwork,
        protectSocket = protectSocket,
        replyToTun = replyToTun,
        onFlowClosed = { flowKey ->
            qaPinnedChromeUdp.remove(flowKey)
            leases.closeFlow(flowKey)
        },
    ) else null
    // Keys are incomingKey strings of target-app packets sent raw through the tunnel, and values
    // are the send time. fromWss matches replies to them with returnKey.
    private val vpnNativeReplies = ConcurrentHashMap<String, Long>()
    private val targetApps = setOf(
        "com.google.android.youtube",
        "com.facebook.katana",
        "com.instagram.android",
        "com.instagram.lite",
        "org.telegram.messenger",
        "org.telegram.messenger.web",
    )

    // Used for one waiter per query. fromWss sets response and then counts the latch down, and
    // close also counts it down. A released latch with a null response therefore means the query
    // was cancelled.
    private class PendingDns(val dnsTransactionId: Int) {
        val ready = CountDownLatch(1)
        @Volatile var response: ByteArray? = null
    }

    // The queue is bounded and uses AbortPolicy, so an overflow throws RejectedExecutionException
    // into fromTun, which drops the query. The threads are daemon threads, so they never keep the
    // process alive.
    private val executor = ThreadPoolExecutor(
        if (qaFullIpv4) 8 else 2,
        if (qaFullIpv4) 8 else 4,
        10,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(if (qaFullIpv4) 128 else 64),
        ThreadFactory { runnable -> Thread(runnable, "tosha-smart-dns").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )

    // In qaFullIpv4 mode the route set is widened with the Chrome suffixes and the target apps.
    // Otherwise no apps are routed.
    private val routes = SmartRoutePolicy(
        if (qaFullIpv4) domains + PlusQaRustPolicyMirror.chromeVpnSuffixes else domains,
        if (qaFullIpv4) targetApps else emptySet(),
    )
    // Returns null once the runtime is stopped. Otherwise it picks the tunnelled or the direct
    // upstream according to the chosen exit.
    private val resolver = SmartDnsTrustedUpstream { question, exit ->
        if (stopped.get()) {
            null
        } else when (exit) {
            SmartDnsUpstreamEgress.VIA_TOSHA_WSS -> queryProtected(question)
            SmartDnsUpstreamEgress.ANDROID_DIRECT -> queryDirect(question)
        }
    }
    // Resolution chain: the TUN adapter decodes the packet, the exchange applies the policy and
    // leases, and the resolver fetches upstream answers.
    private val dns = SmartDnsTunAdapter(
        SmartDnsExchange(routes, SmartDnsPolicy(routes, leases, qaFullIpv4), resolver, qaFullIpv4),
    )

    // Returns false when stopped, when the packet is unparsable, or, outside qaFullIpv4, when the
    // destination is not in the reserved range. Returns true when the packet was consumed,
    // including when it was silently dropped.
    fun fromTun(raw: ByteArray): Boolean {
        if (stopped.get()) return false
        // Reads the IP version from the high nibble of byte 0; for example, 0x60 gives 6. In
        // qaFullIpv4 mode every IPv6 packet is consumed and never forwarded.
        if (qaFullIpv4 && raw.isNotEmpty() && ((raw[0].toInt() and 0xff) ushr 4) == 6) {
            val parsedIpv6 = runCatching { SmartIpv6Packets.parse(raw) }.getOrNull()
            val ownerPackage6 = parsedIpv6?.let { verifiedOwner?.invoke(raw) }
            if (qaIpv6Seen.getAndIncrement() < 32) {
                val owner6Label = when {
                    ownerPackage6 == "com.android.chrome" -> "chrome"
                    ownerPackage6 in targetApps -> "native"
                    ownerPackage6 == qaSmokeProbe -> "qa_probe"
                    else -> "unknown"
                }
                Log.i("ToshaQaIpv6", "captured=${parsedIpv6 != null} owner=$owner6Label egress=BLOCK")
            }
            return true
        }
        // A packet that is not parsable IPv4 is refused with false.
        val parsed = runCatching { SmartIpv4Packets.parse(raw) }.getOrNull() ?: return false
        // DNS goes to the pool because a tunnelled query can block for up to 3 seconds waiting for
        // a reply. Running it on the caller's thread would stall TUN reading.
        if (parsed.destinationIp == SmartVpnCapturePlanner.VIRTUAL_DNS_IP && parsed.destinationPort == 53 && parsed.protocol == SmartIpv4Packets.UDP) {
            try {
                executor.execute {
                    if (stopped.get()) return@execute
                    val rawOwnerPackage = if (qaFullIpv4 && verifiedOwner != null) verifiedOwner(raw) else null
                    // Only the smoke probe's A query for the fixture host counts as a fixture, and
                    // then only when fixtures are enabled. It is answered as if Chrome asked.
                    val qaDnsFixture = qaFixturesEnabled && rawOwnerPackage == qaSmokeProbe && runCatching { SmartDnsWire.decodeQuery(parsed.payload) }.getOrNull()?.let { it.question.host == "direct-udp-qa.tosha.test" && it.question.type == SmartDnsWire.TYPE_A } == true
                    // In qaFullIpv4 mode, queries from owners that are not Chrome, not a target
                    // app and not the fixture get no reply at all. Those clients see a timeout.
                    if (qaFullIpv4 && rawOwnerPackage != "com.android.chrome" && rawOwnerPackage !in targetApps && !qaDnsFixture) {
                        if (qaSeen.getAndIncrement() < 20) Log.i("ToshaQaDns", "unowned_dns_query_dropped")
                        return@execute
                    }
                    val ownerPackage = if (qaDnsFixture) "com.android.chrome" else rawOwnerPackage
                    // Any failure inside responseFor yields null, so no reply is written to TUN.
                    val response = runCatching { dns.responseFor(raw, ownerPackage, SystemClock.elapsedRealtime()) }.getOrNull()
                    if (qaFullIpv4) {
                        // By this point the owner is Chrome, a target app or the fixture probe, so
                        // the else label can only mean the probe.
                        if (qaSeen.getAndIncrement() < 20) Log.i("ToshaQaDns", "verified_owner=${when {
                            rawOwnerPackage == "com.android.chrome" -> "chrome"
                            rawOwnerPackage in targetApps -> "native"
                            else -> "qa_probe"
                        }}")
                    }
                    // Checks stopped again because close may have run while the upstream query was
                    // in flight.
                    if (!stopped.get() && response != null) runCatching { replyToTun(response) }
                }
            } catch (_: RejectedExecutionException) {
                // Queue full or executor shut down: the DNS packet is dropped.
            }
            return true
        }
        // In qaFullIpv4 mode, packets to real IPv4 addresses are always consumed. Only a target
        // app classified as egress 1 is sent raw through the tunnel, and its key is recorded so
        // fromWss can route the reply back.
        if (qaFullIpv4 && !SmartIpv4Packets.fakeIpInReservedRange(parsed.destinationIp)) {
            val owner = verifiedOwner?.invoke(raw)
            if (qaSeen.getAndIncrement() < 20) Log.i("ToshaQaIpv4", "captured proto=${parsed.protocol} owner=${when {
                owner == "com.android.chrome" -> "chrome"
                owner in targetApps -> "native"
                else -> "unknown"
            }} unverified_real_ip=true")
            val egress = PlusVpnNative.nativeClassifyDualEgress(owner, null)
            if (owner in targetApps && egress == 1) {
                vpnNativeReplies[incomingKey(parsed)] = SystemClock.elapsedRealtime()
                runCatching { sendEncryptedRawIp(raw) }
            }
            return true
        }
        // Outside qaFullIpv4, non-reserved destinations are refused so the caller handles them.
        if (!SmartIpv4Packets.fakeIpInReservedRange(parsed.destinationIp)) return false
        if (qaFullIpv4 && parsed.protocol == SmartIpv4Packets.TCP) {
            val key = listOf("chrome-direct", parsed.protocol, parsed.sourceIp, parsed.sourcePort, parsed.destinationIp, parsed.destinationPort).joinToString("|")
            val pinnedDirect = qaPinnedChromeDirect.contains(key)
            val owner = verifiedOwner?.invoke(raw)
            // A packet whose owner cannot be resolved may still follow a flow that is already
            // pinned. It can never start a new direct flow.
            if (owner == "com.android.chrome" || (owner == null && pinnedDirect)) {
                // Byte 13 of the TCP header holds the flags. A new connection is SYN (0x02)
                // without ACK (0x10): flags 0x02 qualifies, but a SYN-ACK, 0x12, does not.
                val tcpFlags = raw[parsed.transportOffset + 13].toInt() and 0xff
                val startsSyn = tcpFlags and 0x02 != 0 && tcpFlags and 0x10 == 0
                // A pinned flow reuses its existing lease. A new lease is opened only for Chrome's
                // bare SYN. Any other case gives null and the packet falls through to the NAT.
                val target = if (pinnedDirect) leases.existingFlow(key) else if (startsSyn && owner == "com.android.chrome") leases.beginFlow(parsed.destinationIp, key, SystemClock.elapsedRealtime()) else null
                if (target != null) {
                    val egress = PlusVpnNative.nativeClassifyDualEgress("com.android.chrome", target.normalizedDomain)
                    // Only egress class 2 goes direct. The key is pinned before onTun so the
                    // handler's close callback can find it.
                    if (egress == 2) {
                        qaPinnedChromeDirect.add(key)
                        val handled = qaDirect?.onTun(raw, target.realIpv4, key) == true
                        // If the first packet of a new flow is refused, the pin and lease are
                        // undone. A flow that was already pinned keeps its state.
                        if (!handled && !pinnedDirect) {
                            qaPinnedChromeDirect.remove(key)
                            leases.closeFlow(key)
                        }
                        return true
                    }
                    // Not a direct-egress domain: release the lease opened for this flow.
                    if (!pinnedDirect) leases.closeFlow(key)
                }
            }
        }
        // UDP has no handshake, so any eligible packet on an unpinned key opens a lease.
        if (qaFullIpv4 && parsed.protocol == SmartIpv4Packets.UDP) {
            val key = listOf("chrome-udp", parsed.protocol, parsed.sourceIp, parsed.sourcePort, parsed.destinationIp, parsed.destinationPort).joinToString("|")
            val pinnedUdp = qaPinnedChromeUdp.contains(key)
            val owner = verifiedOwner?.invoke(raw)
            if (owner == "com.android.chrome" || (qaFixturesEnabled && owner == qaSmokeProbe) || (owner == null && pinnedUdp)) {
                val target = if (pinnedUdp) {
                    leases.existingFlow(key)
                } else {
                    leases.beginFlow(parsed.destinationIp, key, SystemClock.elapsedRealtime())
                }
                if (target != null) {
                    // The fixture lane requires enabled fixtures, the smoke-probe owner, the
                    // fixture domain and port 18874 together.
                    val fixedUdp = qaFixturesEnabled && owner == qaSmokeProbe && target.normalizedDomain == "direct-udp-qa.tosha.test" && parsed.destinationPort == 18874
                    val eligibleUdp = owner == "com.android.chrome" || ((owner == null && pinnedUdp) || fixedUdp)
                    // The smoke-probe package is only eligible for the fixed UDP fixture lane.
                    val egress = PlusVpnNative.nativeClassifyDualEgress("com.android.chrome", target.normalizedDomain)
                    if (eligibleUdp && egress == 2) {
                        qaPinnedChromeUdp.add(key)
                        val handled = qaDirectUdp?.onTun(raw, target.realIpv4, key) == true
                        if (!handled && !pinnedUdp) {
                            qaPinnedChromeUdp.remove(key)
                            leases.closeFlow(key)
                        }
                        return true
                    }
                    // A lease opened here but not taken to the direct path is released before the
                    // packet goes to the NAT.
                    if (!pinnedUdp) leases.closeFlow(key)
                }
            }
        }
        // Every remaining reserved-range packet goes through the NAT. Forward is encrypted and
        // sent, and Drop sends nothing.
        val result = nat.sendToTosha(raw, SystemClock.elapsedRealtime())
        if (result is SmartMediaFlowNat.Result.Forward) {
            runCatching { observeEgress?.invoke(raw, result.verifiedDomain) }
            // A failed send is only reflected in the log flag; the packet is still reported as
            // consumed.
            val sent = runCatching { sendEncryptedRawIp(result.bytes) }.getOrDefault(false)
            val sequence = qaWssSeen.incrementAndGet()
            // Logs the first 30 packets, then every 16th, for example the 32nd and 48th.
            if (qaFullIpv4 && (sequence <= 30 || sequence % 16 == 0)) Log.i("ToshaQaWssE2E", "protected_ip_encrypted_send=$sent")
        } else if (result is SmartMediaFlowNat.Result.Drop) {
            // Fail closed: no fallback exists for a protected-IP packet.
        }
        return true
    }

    // Builds the key from an outgoing packet as protocol, destination, then source.
    private fun incomingKey(packet: SmartIpv4Packets.Parsed): String =
        listOf(
            packet.protocol,
            packet.destinationIp,
            packet.destinationPort,
            packet.sourceIp,
            packet.sourcePort,
        ).joinToString("|")

    private fun returnKey(packet: SmartIpv4Packets.Parsed): String =
        listOf(
            packet.protocol,
            packet.sourceIp,
            packet.sourcePort,
            packet.destinationIp,
            packet.destinationPort,
        ).joinToString("|")

    // Returns false only when stopped or when the packet is unparsable. Every parsed packet counts
    // as consumed, even if it is dropped.
    fun fromWss(raw: ByteArray): Boolean {
        if (stopped.get()) return false
        val parsed = runCatching { SmartIpv4Packets.parse(raw) }.getOrNull() ?: return false
        // Replies on recorded target-app flows bypass the NAT and are written raw to TUN.
        if (qaFullIpv4 && vpnNativeReplies.containsKey(returnKey(parsed))) {
            runCatching { replyToTun(raw) }
            return true
        }
        if (
            parsed.protocol == SmartIpv4Packets.UDP &&
            parsed.sourceIp == protectedDns.hostAddress &&
            parsed.sourcePort == 53 &&
            parsed.destinationIp == tunnelAddress
        ) {
            // The destination port is the source port queryProtected claimed, which identifies the
            // waiter.
            val waiting = pending[parsed.destinationPort]
            if (waiting != null) {
                val response = parsed.payload
                if (response.size >= 2) {
                    // The DNS transaction id is the first two payload bytes, big-endian; for
                    // example, 0x12 0x34 gives 4660. On a mismatch the waiter is left to time out.
                    val wireId = ((response[0].toInt() and 0xff) shl 8) or (response[1].toInt() and 0xff)
                    if (wireId == waiting.dnsTransactionId) {
                        waiting.response = response
                        waiting.ready.countDown()
                    }
                }
            }
            // A DNS reply with no matching waiter is swallowed and never reaches the NAT.
            return true
        }
        val result = nat.receiveFromTosha(raw, SystemClock.elapsedRealtime())
        if (result is SmartMediaFlowNat.Result.Forward) {
            val sequence = qaWssSeen.incrementAndGet()
            if (qaFullIpv4 && (sequence <= 30 || sequence % 16 == 0)) Log.i("ToshaQaWssE2E", "decrypted_protected_reply=true")
            runCatching { replyToTun(result.bytes) }
        } else if (result is SmartMediaFlowNat.Result.Drop) {
            // Rejected replies never reach TUN.
        }
        return true
    }

    // Tries up to 128 ports to find one that no other query holds. It sends the query through the
    // tunnel and waits up to 3 seconds.
    private fun queryProtected(query: SmartDnsWireQuery): ByteArray? {
        val wire = SmartDnsWire.encodeQuery(query)
        repeat(128) {
            val port = nextSourcePort()
            val waiting = PendingDns(query.id)
            // The port is already taken by another in-flight query, so the next port is tried.
            if (pending.putIfAbsent(port, waiting) != null) return@repeat
            try {
                val packet = SmartIpv4Packets.udp(
                    tunnelAddress,
                    protectedDns.hostAddress ?: return null,
                    port,
                    53,
                    wire,
                )
                // A failed send or a timeout gives null. After close, await returns with a null
                // response, so the result is also null.
                if (!sendEncryptedRawIp(packet) || !waiting.ready.await(3, TimeUnit.SECONDS)) return null
                return waiting.response
            } finally {
                // Removes only this query's own entry, so a later query that reuses the port is
                // left untouched.
                pending.remove(port, waiting)
            }
        }
        return null
    }

    // Resolves over the underlying network, bypassing the tunnel.
    private fun queryDirect(query: SmartDnsWireQuery): ByteArray? {
        val fixtures = mapOf(
            "direct-http-qa.tosha.test" to "10.0.2.2",
            "direct-udp-qa.tosha.test" to "10.0.2.2",
        )
        if (qaFixturesEnabled && fixtures.containsKey(query.question.host)) {
            return if (query.question.type == SmartDnsWire.TYPE_A) {
                SmartDnsWire.encodeResponse(
                    query,
                    answer = SmartDnsWireAnswer(SmartDnsWire.TYPE_A, 30, SmartIpv4Packets.addressBytes(fixtures.getValue(query.question.host))),
                )
            } else {
                SmartDnsWire.encodeResponse(query)
            }
        }
        val wire = SmartDnsWire.encodeQuery(query)
        // Servers are tried in order and the first reply wins. Any failure, including a timeout,
        // moves on to the next server, and null is returned once all have failed.
        registeredDns.forEach { remote ->
            if (stopped.get()) return null
            val raw = runCatching {
                DatagramSocket(null).use { probe ->
                    probe.reuseAddress = false
                    probe.bind(InetSocketAddress(0))
                    // Each server gets 1.5 seconds, so three failing servers take about 4.5
                    // seconds.
                    probe.soTimeout = 1_500
                    // The socket must be protected before use; if protection fails, this server is
                    // skipped.
                    if (!protectSocket(probe)) return@runCatching null
                    underlyingNetwork.bindSocket(probe)
                    // Connecting makes the socket accept datagrams only from that server.
                    probe.connect(InetSocketAddress(remote, 53))
                    probe.send(DatagramPacket(wire, wire.size))
                    val packet = ByteArray(SmartDnsWire.MAX_WIRE_BYTES)
                    val received = DatagramPacket(packet, packet.size)
                    probe.receive(received)
                    // Trims the buffer to the bytes actually received.
                    packet.copyOfRange(0, received.length)
                }
            }.getOrNull() ?: return@forEach
            return raw
        }
        return null
    }

    // Cycles local source ports through 44000..59999.
    private fun nextSourcePort(): Int {
        val current = generatedPort.getAndIncrement()
        // After the counter passes 60000 it is reset once; if another thread moved it first, the
        // modulo below still keeps the port in range. For example, a counter of 60000 gives 44000,
        // and 59999 gives 59999.
        if (current >= 60_000) generatedPort.compareAndSet(current + 1, 44_000)
        return (current - 44_000) % 16_000 + 44_000
    }

    // Only the first call does any work. It releases every waiting DNS query so the query returns
    // null instead of blocking until its timeout.
    override fun close() {
        if (!stopped.compareAndSet(false, true)) return
        // Interrupts running DNS workers and discards queued queries.
        executor.shutdownNow()
        pending.values.forEach { it.ready.countDown() }
        pending.clear()
        nat.reset()
        qaDirect?.close()
        qaDirectUdp?.close()
        qaPinnedChromeDirect.clear()
        qaPinnedChromeUdp.clear()
        vpnNativeReplies.clear()
    }
}
