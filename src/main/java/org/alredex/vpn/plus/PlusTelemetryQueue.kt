/*
 * Buffers telemetry events only while consent is on. Record appends entries with rising sequence
 * numbers, pending prunes stale entries and returns a copy, and ack removes delivered ones. Every
 * method synchronizes on the queue.
 */
package org.alredex.vpn.plus

import kotlin.collections.ArrayDeque

class PlusTelemetryQueue(private val capacity: Int = 40) {
    private val events = ArrayDeque<PlusTelemetryEvent>()
    private var sequence = 0L
    var consent: Boolean = false
        private set

    init { require(capacity in 1..100) }

    @Synchronized
    fun enable() {
        consent = true
    }

    @Synchronized
    fun revoke() {
        consent = false
        events.clear()
        // Sequence numbers restart at 1 after consent is given again.
        sequence = 0
    }

    @Synchronized
    fun record(
        atMs: Long,
        kind: PlusTelemetryEventKind,
        layer: PlusProbeLayer,
        verdict: PlusFleetVerdict,
    ): PlusTelemetryEvent? {
        if (!consent || atMs < 0) return null
        val event = PlusTelemetryEvent(++sequence, atMs, kind, layer, verdict)
        // When the buffer is full, the oldest entry is dropped: with capacity 40, the 41st record
        // evicts sequence 1.
        if (events.size == capacity) events.removeFirst()
        events.addLast(event)
        return event
    }

    @Synchronized
    fun pending(nowMs: Long): List<PlusTelemetryEvent> {
        // Removes entries dated after nowMs or more than 24 hours older; the remaining entries
        // stay queued.
        events.removeAll { it.atMs > nowMs || nowMs - it.atMs > MAX_AGE_MS }
        return events.toList()
    }

    @Synchronized
    fun ack(upToSequence: Long) {
        while (events.isNotEmpty() && events.first().sequence <= upToSequence) events.removeFirst()
    }

    companion object { const val MAX_AGE_MS: Long = 24L * 3_600_000 }
}
