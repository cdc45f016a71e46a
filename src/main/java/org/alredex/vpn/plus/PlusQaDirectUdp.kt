/*
 * Relays UDP traffic captured on the tun device straight to its destination over a given Network,
 * with one socket and one pool thread per flow. onTun has native code decode a tun packet into a
 * header plus payload. Operation 1 registers a new Flow and starts runFlow for it, and operation 2
 * queues the payload on an existing flow. runFlow connects a protected socket, then loops: it
 * sends queued payloads and passes each reply through native code to replyToTun. A flow ends on 25
 * s of idleness, on stop or on an error, and finish then removes it, tells native code to forget
 * its id and reports its lease to onFlowClosed.
 */
package org.alredex.vpn.plus

import android.net.Network
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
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

internal class PlusQaDirectUdp(
    private val network: Network,
    private val protectSocket: (DatagramSocket) -> Boolean,
    private val replyToTun: (ByteArray) -> Unit,
    private val onFlowClosed: (String) -> Unit,
) : Closeable {
    /**
     * Set once by close; onTun and every flow loop check it, so no new work starts after shutdown.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Keyed by the native flow id; onTun refuses new flows once it holds 16 entries.
     */
    private val flows = ConcurrentHashMap<Int, Flow>()
    private val executor = ThreadPoolExecutor(
        8,
        16,
        10L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        { runnable -> Thread(runnable, "tosha-qa-udp").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )

    /**
     * Returns true only when the payload was queued on a started or existing flow.
     */
    fun onTun(packet: ByteArray, directIpv4: String, leaseId: String): Boolean {
        if (stopped.get() || leaseId.isBlank()) return false
        val destination = runCatching { SmartIpv4Packets.addressBytes(directIpv4) }.getOrNull() ?: return false
        val request = PlusVpnNative.nativeDirectUdpFromTun(packet, SystemClock.elapsedRealtime()) ?: return false
        // 13 is the fixed header size, 1 + 4 + 4 + 2 + 2 bytes.
        if (request.size < 13) return false
        // Header: operation (1), flow id (4), real IPv4 (4), real port (2), payload length (2), then payload
        val buffer = ByteBuffer.wrap(request).order(ByteOrder.BIG_ENDIAN)
        val operation = buffer.get().toInt() and 0xFF
        val flowId = buffer.int
        val realIp = ByteArray(4)
        buffer.get(realIp)
        val realPort = buffer.short.toInt() and 0xFFFF
        val payloadLength = buffer.short.toInt() and 0xFFFF
        // A payload over 1252 bytes could not match the receive buffer size, and a length that
        // differs from the remaining bytes means the header and body disagree; a valid id is still
        // forgotten natively.
        if (flowId <= 0 || realPort == 0 || payloadLength > 1252 || payloadLength != buffer.remaining()) {
            if (flowId > 0) PlusVpnNative.nativeDirectUdpForget(flowId)
            return false
        }
        val parsed = runCatching { SmartIpv4Packets.parse(packet) }.getOrNull() ?: return false
        // The header's address and port must equal the tun packet's own destination, so native
        // output cannot redirect a packet.
        if (!realIp.contentEquals(SmartIpv4Packets.addressBytes(parsed.destinationIp)) ||
            parsed.destinationPort != realPort
        ) {
            return false
        }
        val payload = ByteArray(payloadLength).also { buffer.get(it) }
        val flow = when (operation) {
            1 -> {
                if (flows.size >= 16) {
                    PlusVpnNative.nativeDirectUdpForget(flowId)
                    return false
                }
                // The flow's realIp is filled from directIpv4, not from the header address, so the
                // socket connects to directIpv4 at the header port.
                val created = Flow(flowId, destination, realPort, leaseId)
                // A duplicate id returns false before any thread is started.
                if (flows.putIfAbsent(flowId, created) != null) return false
                if (!created.queue.offer(payload)) {
                    finish(created)
                    return false
                }
                try {
                    // Eight threads that grow to sixteen, with no queue: each flow holds a thread for
                    // its whole life, so a full pool aborts and the new flow is torn down.
                    executor.execute { runFlow(created) }
                } catch (_: RejectedExecutionException) {
                    finish(created)
                    return false
                }
                created
            }
            2 -> {
                // The lease, port and direct address must match the flow's creation; a closed flow
                // or a full 48-slot queue rejects the payload.
                val existing = flows[flowId] ?: return false
                if (existing.leaseId != leaseId ||
                    existing.realPort != realPort ||
                    !existing.realIp.contentEquals(destination) ||
                    existing.closed.get() ||
                    !existing.queue.offer(payload)
                ) {
                    return false
                }
                existing
            }
            else -> return false
        }
        // Refreshing activity here keeps the flow inside its 25 s idle window while the app keeps
        // sending.
        flow.lastActivityMs = SystemClock.elapsedRealtime()
        return true
    }

    private fun runFlow(flow: Flow) {
        try {
            // The socket is stored on the flow so shutdown can close it and wake a blocked
            // receive.
            DatagramSocket(null).use { socket ->
                flow.socket = socket
                socket.bind(InetSocketAddress(0))
                // If protection fails, the socket is closed by use and finally still finishes the
                // flow.
                if (!protectSocket(socket)) return
                network.bindSocket(socket)
                socket.connect(
                    InetSocketAddress(InetAddress.getByAddress(flow.realIp), flow.realPort),
                )
                // A 125 ms timeout, plus the 10 ms poll, makes the loop recheck stop, close, idle
                // and the queue roughly every 135 ms.
                socket.soTimeout = 125
                Log.i("ToshaQaUdp", "physical_protected_connected")
                val receiveBuffer = ByteArray(1252)
                while (!stopped.get() && !flow.closed.get()) {
                    // The last activity is read before the clock, so a send from onTun in between
                    // cannot put it ahead of now.
                    val lastActivityMs = flow.lastActivityMs
                    val now = SystemClock.elapsedRealtime()
                    // For example, last activity at 100_000 and now at 125_001 gives 25_001 ms
                    // idle, which ends the flow.
                    if (now < lastActivityMs || now - lastActivityMs > 25_000L) {
                        break
                    }
                    // Every queued datagram is sent before the next receive wait.
                    generateSequence(flow.queue.poll(10, TimeUnit.MILLISECONDS)) { flow.queue.poll() }
                        .forEach { payload ->
                            socket.send(DatagramPacket(payload, payload.size))
                            flow.lastActivityMs = SystemClock.elapsedRealtime()
                            Log.i("ToshaQaUdp", "physical_udp_sent")
                        }
                    try {
                        val datagram = DatagramPacket(receiveBuffer, receiveBuffer.size)
                        socket.receive(datagram)
                        if (datagram.length > 0) {
                            // The bytes are copied out because receiveBuffer is reused; native
                            // code returns a tun packet to deliver, or null.
                            val response = PlusVpnNative.nativeDirectUdpFromNetwork(
                                flow.id,
                                datagram.data.copyOfRange(datagram.offset, datagram.offset + datagram.length),
                                SystemClock.elapsedRealtime(),
                            )
                            if (response != null && !stopped.get()) {
                                // A failing replyToTun is ignored so one failed write does not end
                                // the flow.
                                runCatching { replyToTun(response) }
                                flow.lastActivityMs = SystemClock.elapsedRealtime()
                                Log.i("ToshaQaUdp", "physical_udp_received")
                            }
                        }
                    } catch (_: SocketTimeoutException) {
                    }
                }
            }
        } catch (error: Exception) {
            // Any exception ends the flow; only the exception class name is logged.
            Log.w("ToshaQaUdp", "physical_udp_failure=${error.javaClass.simpleName}")
        } finally {
            // Runs on every exit path, including the early return after a failed protect.
            finish(flow)
        }
    }

    private fun finish(flow: Flow) {
        // Only the first caller gets past shutdown, so cleanup and onFlowClosed happen once per
        // flow.
        if (!flow.shutdown()) return
        // The two-argument remove leaves a different Flow stored under the same id untouched.
        flows.remove(flow.id, flow)
        PlusVpnNative.nativeDirectUdpForget(flow.id)
        onFlowClosed(flow.leaseId)
    }

    override fun close() {
        if (!stopped.compareAndSet(false, true)) return
        // A snapshot list is used because finish removes entries from the map during the walk.
        flows.values.toList().forEach(::finish)
        executor.shutdownNow()
        // Clears native flow state after all flows have been forgotten one by one.
        PlusVpnNative.nativeDirectUdpReset()
    }

    private class Flow(
        val id: Int,
        val realIp: ByteArray,
        val realPort: Int,
        val leaseId: String,
    ) {
        /**
         * offer fails once 48 payloads are waiting.
         */
        val queue = ArrayBlockingQueue<ByteArray>(48)
        val closed = AtomicBoolean(false)

        @Volatile
        var lastActivityMs: Long = SystemClock.elapsedRealtime()

        @Volatile
        var socket: DatagramSocket? = null

        /**
         * Returns true only for the first call; closing the socket makes a blocked receive throw,
         * so runFlow leaves its loop.
         */
        fun shutdown(): Boolean {
            if (!closed.compareAndSet(false, true)) return false
            runCatching { socket?.close() }
            queue.clear()
            return true
        }
    }
}
