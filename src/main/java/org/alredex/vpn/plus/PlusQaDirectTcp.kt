package org.alredex.vpn.plus

import android.net.Network
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The TCP twin of PlusQaDirectUdp: the native stack terminates the app's TCP flow and each flow's
 * bytes go out on a protected socket bound to the underlying network.
 */
internal class PlusQaDirectTcp(
    private val underlyingNetwork: Network,
    private val protectSocket: (Socket) -> Boolean,
    private val replyToTun: (ByteArray) -> Unit,
    private val onClosed: (String) -> Unit,
) : Closeable {
    private val stopped = AtomicBoolean(false)
    private val flows = ConcurrentHashMap<Int, Flow>()
    private val executor = ThreadPoolExecutor(
        16,
        16,
        10L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        { runnable -> Thread(runnable, "tosha-qa-tcp").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )

    fun onTun(packet: ByteArray, directIpv4: String, leaseId: String): Boolean {
        if (stopped.get() || leaseId.isBlank()) return false
        val destination = runCatching { SmartIpv4Packets.addressBytes(directIpv4) }.getOrNull() ?: return false
        val request = PlusVpnNative.nativeDirectTcpFromTun(packet) ?: return false
        // Fifteen bytes is the fixed header (1 + 4 + 4 + 2 + 2 + 2), so an empty payload and an
        // empty reply are still accepted.
        if (request.size < 15) return false
        // Header: operation (1), flow id (4), real IPv4 (4), real port (2), payload length (2),
        // reply length (2), then the payload for the network and the segment to write back to TUN
        val buffer = ByteBuffer.wrap(request).order(ByteOrder.BIG_ENDIAN)
        val operation = buffer.get().toInt() and 0xFF
        val flowId = buffer.int
        val realIp = ByteArray(4)
        buffer.get(realIp)
        val realPort = buffer.short.toInt() and 0xFFFF
        val payloadLength = buffer.short.toInt() and 0xFFFF
        val replyLength = buffer.short.toInt() and 0xFFFF
        // A positive flow id that fails these checks is released in native state so it does not
        // linger; a zero or negative id never was a flow.
        if (flowId <= 0 || realPort == 0 || payloadLength > MAX_SEGMENT || payloadLength + replyLength != buffer.remaining()) {
            if (flowId > 0) PlusVpnNative.nativeDirectTcpForget(flowId)
            return false
        }
        val parsed = runCatching { SmartIpv4Packets.parse(packet) }.getOrNull() ?: return false
        // The native header must name the same IPv4 address and port as the raw packet, otherwise
        // the payload would go to a destination the packet never asked for.
        if (!realIp.contentEquals(SmartIpv4Packets.addressBytes(parsed.destinationIp)) ||
            parsed.destinationPort != realPort
        ) {
            return false
        }
        val payload = ByteArray(payloadLength).also { buffer.get(it) }
        val reply = ByteArray(replyLength).also { buffer.get(it) }
        val flow = when (operation) {
            // 1 opens the flow (the app's SYN); its reply is the SYN-ACK.
            1 -> {
                // At most 16 flows exist at once; past that the native side forgets the id instead
                // of leaving it half-open.
                if (flows.size >= 16) {
                    PlusVpnNative.nativeDirectTcpForget(flowId)
                    return false
                }
                val created = Flow(flowId, destination, realPort, leaseId)
                // A duplicate open for a live id is refused without touching the existing flow.
                if (flows.putIfAbsent(flowId, created) != null) return false
                try {
                    // Sixteen threads and no queue: each flow holds a thread for its whole life,
                    // so a full pool aborts and the new flow is torn down.
                    executor.execute { runFlow(created) }
                } catch (_: RejectedExecutionException) {
                    finish(created)
                    return false
                }
                created
            }
            // 2 carries app data (possibly none, as for a bare ACK), 3 the same followed by the
            // app's FIN, 4 the app's RST.
            2, 3, 4 -> {
                val existing = flows[flowId] ?: return false
                // Segments must match the flow's lease, port and direct address; a mismatch or a
                // full 48-slot queue drops the payload.
                if (existing.leaseId != leaseId ||
                    existing.realPort != realPort ||
                    !existing.realIp.contentEquals(destination) ||
                    existing.closed.get() ||
                    (payload.isNotEmpty() && !existing.queue.offer(payload))
                ) {
                    return false
                }
                if (operation == 3) existing.appFinished = true
                if (operation == 4) finish(existing)
                existing
            }
            else -> return false
        }
        flow.lastActivityMs = SystemClock.elapsedRealtime()
        if (reply.isNotEmpty()) runCatching { replyToTun(reply) }
        return true
    }

    private fun runFlow(flow: Flow) {
        try {
            Socket().use { socket ->
                flow.socket = socket
                socket.bind(InetSocketAddress(0))
                // If protection fails the socket closes via use and finally still runs finish, so
                // the flow is removed.
                if (!protectSocket(socket)) return
                underlyingNetwork.bindSocket(socket)
                socket.connect(
                    InetSocketAddress(InetAddress.getByAddress(flow.realIp), flow.realPort),
                    5_000,
                )
                socket.tcpNoDelay = true
                // The 125 ms read timeout plus the 10 ms poll keep the loop checking stop, close
                // and idle state several times per second.
                socket.soTimeout = 125
                Log.i("ToshaQaTcp", "physical_protected_connected")
                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                // One read fills at most one segment of the 1280-byte TUN MTU.
                val receiveBuffer = ByteArray(MAX_SEGMENT)
                var outputShut = false
                var remoteEnded = false
                while (!stopped.get() && !flow.closed.get()) {
                    // The last activity is read before the clock, so a send from onTun in between
                    // cannot put it ahead of now.
                    val lastActivityMs = flow.lastActivityMs
                    val now = SystemClock.elapsedRealtime()
                    // A flow ends after 120 s without traffic; a clock reading below the last
                    // activity also ends it rather than waiting.
                    if (now < lastActivityMs || now - lastActivityMs > 120_000L) {
                        break
                    }
                    // Every queued segment is written before the next read wait.
                    generateSequence(flow.queue.poll(10, TimeUnit.MILLISECONDS)) { flow.queue.poll() }
                        .forEach { payload ->
                            output.write(payload)
                            output.flush()
                            flow.lastActivityMs = SystemClock.elapsedRealtime()
                        }
                    // The app's FIN is passed on only once everything it sent before has gone out.
                    if (flow.appFinished && !outputShut && flow.queue.isEmpty()) {
                        socket.shutdownOutput()
                        outputShut = true
                    }
                    // The server is read only while the native side has room for more, so its
                    // bytes wait in the socket rather than piling up in memory.
                    if (!remoteEnded && PlusVpnNative.nativeDirectTcpReadyForNetwork(flow.id)) {
                        try {
                            val read = input.read(receiveBuffer)
                            val response = if (read < 0) {
                                remoteEnded = true
                                PlusVpnNative.nativeDirectTcpRemoteEnd(flow.id)
                            } else if (read > 0) {
                                PlusVpnNative.nativeDirectTcpFromNetwork(
                                    flow.id,
                                    receiveBuffer.copyOf(read),
                                    SystemClock.elapsedRealtime(),
                                )
                            } else {
                                null
                            }
                            if (response != null && !stopped.get()) {
                                runCatching { replyToTun(response) }
                                flow.lastActivityMs = SystemClock.elapsedRealtime()
                            }
                        } catch (_: SocketTimeoutException) {
                        }
                    }
                    PlusVpnNative.nativeDirectTcpPollRetransmit(flow.id, SystemClock.elapsedRealtime())?.let { segment ->
                        if (!stopped.get()) runCatching { replyToTun(segment) }
                    }
                    // Both directions have ended, so the flow is done.
                    if (outputShut && remoteEnded) break
                }
            }
        } catch (error: Exception) {
            Log.w("ToshaQaTcp", "physical_tcp_failure=${error.javaClass.simpleName}")
        } finally {
            finish(flow)
        }
    }

    private fun finish(flow: Flow) {
        // shutdown returns true once only, so removal, native forget and onClosed happen exactly
        // once even when close, an app RST and runFlow race.
        if (!flow.shutdown()) return
        // Removing by key and value keeps a newer flow that reused this id.
        flows.remove(flow.id, flow)
        PlusVpnNative.nativeDirectTcpForget(flow.id)
        onClosed(flow.leaseId)
    }

    override fun close() {
        if (!stopped.compareAndSet(false, true)) return
        // Flows are finished from a snapshot before threads are interrupted, so every lease gets
        // its close callback.
        flows.values.toList().forEach(::finish)
        executor.shutdownNow()
        PlusVpnNative.nativeDirectTcpReset()
    }

    private class Flow(
        val id: Int,
        val realIp: ByteArray,
        val realPort: Int,
        val leaseId: String,
    ) {
        val queue = ArrayBlockingQueue<ByteArray>(48)
        val closed = AtomicBoolean(false)

        @Volatile
        var lastActivityMs: Long = SystemClock.elapsedRealtime()

        @Volatile
        var appFinished = false

        @Volatile
        var socket: Socket? = null

        fun shutdown(): Boolean {
            if (!closed.compareAndSet(false, true)) return false
            runCatching { socket?.close() }
            queue.clear()
            return true
        }
    }

    private companion object {
        // 1280-byte MTU minus the 20-byte IPv4 and 20-byte TCP headers.
        const val MAX_SEGMENT = 1240
    }
}
