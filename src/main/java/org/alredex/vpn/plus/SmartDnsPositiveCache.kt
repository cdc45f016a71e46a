/*
 * Keeps successful A, AAAA and CNAME answers per lookup key, caps their TTL, and evicts the least
 * recently used entry once capacity is passed. store checks and copies an answer, then records its
 * absolute expiry. lookup returns a copy whose TTL is the whole seconds left, and drops entries
 * that have run out. Each public method synchronizes on the instance, because an access-ordered
 * LinkedHashMap changes its order even on reads.
 */
package org.alredex.vpn.plus

/**
 * A bounded positive DNS-answer cache.
 *
 * TTLs are capped at [ttlCapSeconds], and the least recently used entry is
 * evicted once [capacity] is exceeded.
 */
class SmartDnsPositiveCache(
    private val capacity: Int = 256,
    private val ttlCapSeconds: Long = 60,
) {
    init {
        // Constructing with a capacity outside 1..4096 or a cap outside 1..300 seconds throws
        // IllegalArgumentException.
        require(capacity in 1..4096)
        require(ttlCapSeconds in 1..300)
    }

    data class Key(
        val host: String,
        val type: Int,
        val appPackage: String?,
        val egress: SmartDnsUpstreamEgress,
        val recursionDesired: Boolean,
    )

    private data class Cached(
        val result: SmartDnsResolvedWireAnswer,
        val expiresAtMs: Long,
    )

    /**
     * The access-order flag makes get and put move an entry to the tail. A put that lifts size to
     * capacity+1 then removes the head.
     */
    private val items = object : LinkedHashMap<Key, Cached>(
        16,
        0.75f,
        true,
    ) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Key, Cached>,
        ): Boolean {
            return size > capacity
        }
    }

    @Synchronized
    fun lookup(key: Key, nowMs: Long): SmartDnsResolvedWireAnswer? {
        val cached = items[key] ?: return null
        // Integer division rounds down: 2500 ms left serves a TTL of 2. Under 1000 ms left gives
        // 0, so the entry is removed instead of being served with TTL 0.
        val remainingSeconds = if (nowMs < cached.expiresAtMs) {
            (cached.expiresAtMs - nowMs) / 1000L
        } else {
            0L
        }

        if (remainingSeconds <= 0L) {
            items.remove(key)
            return null
        }

        // Fresh rdata and chain copies keep callers from changing the stored entry.
        return cached.result.copy(
            rdata = cached.result.rdata?.copyOf(),
            ttlSeconds = remainingSeconds,
            cnameChain = cached.result.cnameChain.toList(),
        )
    }

    @Synchronized
    fun store(
        key: Key,
        answer: SmartDnsResolvedWireAnswer,
        nowMs: Long,
    ) {
        if (nowMs < 0L || answer.rcode != SmartDnsWire.RCODE_NOERROR) {
            return
        }

        val type = answer.type ?: return
        if (type !in setOf(SmartDnsWire.TYPE_A, SmartDnsWire.TYPE_AAAA, SmartDnsWire.TYPE_CNAME)) {
            return
        }

        // A missing TTL becomes 0 and is refused below. With the default cap, 600 becomes 60.
        val ttl = (answer.ttlSeconds ?: 0L).coerceAtMost(ttlCapSeconds)
        val rdata = answer.rdata
        if (ttl < 2L) {
            return
        }
        // This rejects times where nowMs + ttl*1000 would overflow Long.
        if (nowMs > Long.MAX_VALUE - ttl * 1000L) {
            return
        }
        // The size checks require 4 bytes for A and 16 for AAAA.
        if (type == SmartDnsWire.TYPE_A && rdata?.size != 4) {
            return
        }
        if (type == SmartDnsWire.TYPE_AAAA && rdata?.size != 16) {
            return
        }
        if (type == SmartDnsWire.TYPE_CNAME && answer.canonicalName == null) {
            return
        }

        val safeAnswer = answer.copy(
            rdata = rdata?.copyOf(),
            ttlSeconds = ttl,
            cnameChain = answer.cnameChain.toList(),
        )

        items[key] = Cached(
            safeAnswer,
            nowMs + ttl * 1000L,
        )
    }

    @Synchronized
    fun activeEntries(): Int {
        return items.size
    }
}
