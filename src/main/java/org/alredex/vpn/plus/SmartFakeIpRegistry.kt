/*
 * Leases fake IPv4 addresses under 198.18 to pairs of a normalized domain and a real IPv4 address,
 * and pins flow ids to those addresses so each flow keeps the target it started with. assign
 * reuses or allocates a lease, beginFlow adds a pin and records the flow, and closeFlow removes
 * both. Expired leases are dropped only once unpinned, lazily inside assign and reapExpired. Every
 * public method locks the instance, and the constructor limits bound both maps.
 */
package org.alredex.vpn.plus

/**
 * Bounded FakeIP registry: leases fake addresses to (domain, real IPv4) pairs
 * and pins opaque flows to those leases until they are closed.
 */
class SmartFakeIpRegistry(
    val capacity: Int = 1024,
    val maxActiveFlows: Int = 8192,
    private val qaEmulatorDnsFixture: Boolean = false,
) {
    /**
     * pins counts flows in pinnedFlows that point at this lease; while it is above zero the lease
     * outlives its expiry.
     */
    private data class Lease(
        val target: Target,
        var expiresAtMs: Long,
        var pins: Int = 0,
    )

    data class Target(
        val fakeIpv4: String,
        val realIpv4: String,
        val normalizedDomain: String,
    )

    private val byFakeIp = LinkedHashMap<String, Lease>()
    /**
     * Maps a flow id to its fake address, with at most maxActiveFlows entries.
     */
    private val pinnedFlows = mutableMapOf<String, String>()
    /**
     * Cursor kept in 0 until capacity, so a freed address is handed out again only after the
     * cursor wraps round to it.
     */
    private var nextAddressIndex = 0

    init {
        require(capacity in 1..60_000) { "Invalid bounded fake-IP capacity" }
        require(maxActiveFlows in 1..200_000) { "Invalid bounded flow capacity" }
    }

    /** Reuse a live lease or allocate a new one; returns null when the input is rejected or the pool is full. */
    @Synchronized
    fun assign(
        domain: String,
        realIpv4: String,
        nowMs: Long,
        ttlMs: Long,
    ): String? {
        val normalized = SmartDomainNames.normalized(domain) ?: return null
        val qaLoopback = qaEmulatorDnsFixture &&
            normalized in setOf("direct-http-qa.fixture.example", "direct-udp-qa.fixture.example") &&
            realIpv4 == "10.0.2.2"
        // The ttl must be one second to one day, and the last check keeps nowMs + ttlMs from
        // overflowing.
        if ((!isValidPublicIpv4(realIpv4) && !qaLoopback) || nowMs < 0 || ttlMs !in 1_000..86_400_000 ||
            nowMs > Long.MAX_VALUE - ttlMs
        ) return null
        // Expiring first frees stale unpinned leases before the reuse search and the capacity
        // check.
        expireUnpinned(nowMs)
        // A linear scan finds an existing pair, even an expired but still pinned one, and extends
        // its expiry instead of allocating.
        byFakeIp.values.firstOrNull {
            it.target.normalizedDomain == normalized && it.target.realIpv4 == realIpv4
        }?.let {
            it.expiresAtMs = nowMs + ttlMs
            return it.target.fakeIpv4
        }
        if (byFakeIp.size >= capacity) return null

        // Since size is below capacity, probing capacity slots from the cursor always reaches a
        // free address.
        repeat(capacity) {
            val address = addressFor(nextAddressIndex)
            nextAddressIndex = (nextAddressIndex + 1) % capacity
            if (!byFakeIp.containsKey(address)) {
                val target = Target(address, realIpv4, normalized)
                byFakeIp[address] = Lease(target, nowMs + ttlMs)
                return address
            }
        }
        return null
    }

    /** Pin one opaque flow; duplicate with the same FakeIP is idempotent. */
    @Synchronized
    fun beginFlow(
        fakeIpv4: String,
        opaqueFlowId: String,
        nowMs: Long,
    ): Target? {
        if (opaqueFlowId.isEmpty() || nowMs < 0) return null
        // A repeated flow id gets its target back without another pin only for the same address; a
        // different address returns null and keeps the old pin.
        pinnedFlows[opaqueFlowId]?.let { existing ->
            return if (existing == fakeIpv4) byFakeIp[fakeIpv4]?.target else null
        }
        val lease = byFakeIp[fakeIpv4] ?: return null
        // An expired lease takes no new pins, though pins it already holds keep it alive.
        if (nowMs >= lease.expiresAtMs || pinnedFlows.size >= maxActiveFlows || lease.pins == Int.MAX_VALUE) {
            return null
        }
        lease.pins += 1
        pinnedFlows[opaqueFlowId] = fakeIpv4
        return lease.target
    }

    @Synchronized
    fun existingFlow(opaqueFlowId: String): Target? =
        pinnedFlows[opaqueFlowId]?.let { byFakeIp[it]?.target }

    @Synchronized
    fun closeFlow(opaqueFlowId: String) {
        // Unknown or already closed ids return here, so closing twice decrements only once.
        val fakeIp = pinnedFlows.remove(opaqueFlowId) ?: return
        val lease = byFakeIp[fakeIp] ?: return
        check(lease.pins > 0) { "Fake-IP flow reference underflow" }
        lease.pins -= 1
    }

    @Synchronized
    fun reapExpired(nowMs: Long): Int {
        val before = byFakeIp.size
        expireUnpinned(nowMs)
        return before - byFakeIp.size
    }

    @Synchronized
    fun activeLeaseCount(): Int = byFakeIp.size

    @Synchronized
    fun activeFlowCount(): Int = pinnedFlows.size

    private fun expireUnpinned(nowMs: Long) {
        val iterator = byFakeIp.values.iterator()
        while (iterator.hasNext()) {
            val lease = iterator.next()
            if (nowMs >= lease.expiresAtMs && lease.pins == 0) iterator.remove()
        }
    }

    private fun addressFor(index: Int): String {
        // Index 300 gives third 1 and fourth 2 + 47 = 49, so 198.18.1.49.
        val third = index / 253
        val fourth = 2 + index % 253
        return "198.18.$third.$fourth"
    }

    private fun isValidPublicIpv4(value: String): Boolean {
        val parts = value.split('.')
        if (parts.size != 4) return false
        val octets = parts.map { part ->
            if (part.isEmpty() || part.length > 3 || part.any { !it.isDigit() } ||
                (part.length > 1 && part.startsWith('0'))
            ) {
                return false
            }
            part.toIntOrNull() ?: return false
        }
        if (octets.any { it !in 0..255 }) return false
        val (a, b, _, _) = octets
        // Rejecting 198.18 and 198.19 means no real address can equal a leased fake address.
        return !(a in setOf(0, 10, 127) || a >= 224 ||
            (a == 100 && b in 64..127) ||
            (a == 172 && b in 16..31) ||
            (a == 169 && b == 254) ||
            (a == 192 && b == 168) ||
            (a == 198 && b in 18..19))
    }
}
