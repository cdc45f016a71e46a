package org.alredex.vpn.plus

import org.alredex.vpn.plus.SmartIpv4Packets.udp
import org.alredex.vpn.plus.SmartMediaFlowNat.Result.Drop
import org.alredex.vpn.plus.SmartMediaFlowNat.Result.Forward
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A public address that assign accepts as a real server.
 */
private const val REAL = "93.1.2.3"

private fun ByteArray.with(vararg at: Pair<Int, Int>) = copyOf().also { for ((i, v) in at) it[i] = v.toByte() }

class SmartFakeIpRegistryTest {
    @Test
    fun assignRefusesBadInputAndReusesLiveLeases() {
        val r = SmartFakeIpRegistry()
        // Private, loopback, shared, link-local, fake-range, multicast and reserved addresses are
        // refused. So are a leading zero, three octets and an octet over 255.
        for (real in listOf("10.0.0.1", "127.0.0.1", "100.64.0.1", "172.31.0.1", "169.254.1.1", "192.168.1.1",
            "198.18.0.5", "198.19.0.5", "224.0.0.1", "255.1.1.1", "01.2.3.4", "1.2.3", "256.1.1.1")) {
            assertNull(real, r.assign("a.test", real, 0, 10_000))
        }
        assertNull(r.assign("bad name!", REAL, 0, 10_000))
        // Lifetimes of 999 and 86400001 ms and a negative clock are refused; 1000 and 86400000 are
        // accepted below.
        assertNull(r.assign("a.test", REAL, 0, 999))
        assertNull(r.assign("a.test", REAL, 0, 86_400_001))
        assertNull(r.assign("a.test", REAL, -1, 10_000))
        assertEquals(0, r.activeLeaseCount())

        // Numbering starts at .2, and the trailing dot and capitals are folded, so the next call
        // renews the same lease.
        assertEquals("198.18.0.2", r.assign("A.Test.", REAL, 0, 10_000))
        assertEquals("198.18.0.2", r.assign("a.test", REAL, 9_000, 10_000)) // lives on to 19 000
        assertEquals("198.18.0.3", r.assign("a.test", "100.128.0.1", 0, 1_000))
        assertEquals("198.18.0.4", r.assign("b.test", REAL, 0, 86_400_000))
        // At 18999 only the .3 lease, which ended at 1000, is reaped. The renewed lease goes at
        // exactly 19000, so expiry is inclusive.
        assertEquals(1, r.reapExpired(18_999))
        assertEquals(1, r.reapExpired(19_000))
        assertEquals(1, r.activeLeaseCount())
    }

    @Test
    fun capacityIsBoundedAndAddressesGoRoundRobin() {
        val r = SmartFakeIpRegistry(capacity = 3)
        assertEquals("198.18.0.2", r.assign("a.test", REAL, 0, 1_000))
        assertEquals("198.18.0.3", r.assign("b.test", REAL, 0, 10_000))
        // a.test has expired and is freed, but its address is not handed out again at once.
        assertEquals("198.18.0.4", r.assign("c.test", REAL, 1_000, 10_000))
        // d.test gets the freed .2 once numbering comes round again. e.test finds b, c and d still
        // live and gets nothing.
        assertEquals("198.18.0.2", r.assign("d.test", REAL, 1_000, 10_000))
        assertNull(r.assign("e.test", REAL, 1_000, 10_000))

        val wide = SmartFakeIpRegistry(capacity = 300)
        val addresses = (0..253).map { wide.assign("h$it.test", REAL, 0, 10_000) }
        assertEquals(254, addresses.toSet().size)
        assertEquals(listOf("198.18.0.254", "198.18.1.2"), addresses.takeLast(2))
    }

    @Test
    fun pinnedFlowsKeepExpiredLeasesButTakeNoNewFlows() {
        // At most two flows may be open; the first lease ends at 10000 and the second at 20000.
        val r = SmartFakeIpRegistry(maxActiveFlows = 2)
        val fake = r.assign("a.test", REAL, 0, 10_000)!!
        val other = r.assign("b.test", REAL, 0, 20_000)!!
        val target = SmartFakeIpRegistry.Target(fake, REAL, "a.test")
        assertEquals(target, r.beginFlow(fake, "f1", 0))
        // Beginning a known flow again returns the same target, and a flow ID stays bound to its
        // first fake address. An unknown address or an empty ID gets nothing.
        assertEquals(target, r.beginFlow(fake, "f1", 1))
        assertEquals(target, r.existingFlow("f1"))
        assertNull(r.beginFlow(other, "f1", 1))
        assertNull(r.beginFlow("198.18.0.9", "f2", 1))
        assertNull(r.beginFlow(fake, "", 1))

        // At 10000 the expired lease is kept because f1 still uses it, yet it accepts no new flow.
        assertEquals(0, r.reapExpired(10_000))
        assertNull(r.beginFlow(fake, "f2", 10_000))
        assertEquals(SmartFakeIpRegistry.Target(other, REAL, "b.test"), r.beginFlow(other, "f2", 10_000))
        // f1 and f2 already fill the two-flow limit.
        assertNull(r.beginFlow(other, "f3", 10_000))

        // Closing twice has no further effect, and with f1 gone the expired lease is reaped.
        r.closeFlow("f1")
        r.closeFlow("f1")
        assertEquals(1, r.reapExpired(10_000))
        assertNull(r.existingFlow("f1"))
        assertEquals(1, r.activeFlowCount())
    }
}

class SmartMediaFlowNatTest {
    private val registry = SmartFakeIpRegistry()
    private val nat = SmartMediaFlowNat(registry)
    private val data = "media".toByteArray()

    /**
     * Casts to Forward, so a Drop fails the test with a ClassCastException.
     */
    private fun parsed(result: SmartMediaFlowNat.Result) = SmartIpv4Packets.parse((result as Forward).bytes)
    private fun ends(p: SmartIpv4Packets.Parsed) = listOf(p.sourceIp, p.sourcePort, p.destinationIp, p.destinationPort)

    @Test
    fun forwardAndReplyAreRewrittenBothWays() {
        val fake = registry.assign("media.test", REAL, 0, 60_000)!!
        // Outbound, the fake destination becomes the real server and the verified name is
        // reported. On the reply, the real source becomes the fake address again.
        val out = nat.sendToTosha(udp("10.0.0.2", fake, 40_000, 443, data), 1_000)
        assertEquals("media.test", (out as Forward).verifiedDomain)
        assertEquals(listOf("10.0.0.2", 40_000, REAL, 443), ends(parsed(out)))
        assertArrayEquals(data, parsed(out).payload)
        val back = nat.receiveFromTosha(udp(REAL, "10.0.0.2", 443, 40_000, data), 2_000)
        assertEquals(listOf(fake, 443, "10.0.0.2", 40_000), ends(parsed(back)))

        // A second name on the same server and client port needs another source port.
        val fake2 = registry.assign("media2.test", REAL, 0, 60_000)!!
        // The second flow goes out from port 32000, and a reply to 32000 maps back to fake2 and
        // client port 40000.
        assertEquals(listOf("10.0.0.2", 32_000, REAL, 443), ends(parsed(nat.sendToTosha(udp("10.0.0.2", fake2, 40_000, 443, data), 3_000))))
        assertEquals(listOf(fake2, 443, "10.0.0.2", 40_000), ends(parsed(nat.receiveFromTosha(udp(REAL, "10.0.0.2", 443, 32_000, data), 3_000))))
        assertEquals(2, nat.activeCount())
        assertEquals(2, registry.activeFlowCount())
    }

    @Test
    fun unknownUnexpectedAndIdlePacketsAreDropped() {
        val fake = registry.assign("media.test", REAL, 0, 60_000)!!
        val request = udp("10.0.0.2", fake, 40_000, 443, data)
        val reply = udp(REAL, "10.0.0.2", 443, 40_000, data)
        assertTrue(nat.sendToTosha(request, 0) is Forward)
        // Replies are matched on server address, server port and client port, and any mismatch is
        // unmapped.
        assertEquals(Drop("UNMAPPED_SERVER_RESPONSE"), nat.receiveFromTosha(udp("93.1.2.4", "10.0.0.2", 443, 40_000, data), 1_000))
        assertEquals(Drop("UNMAPPED_SERVER_RESPONSE"), nat.receiveFromTosha(udp(REAL, "10.0.0.2", 444, 40_000, data), 1_000))
        assertEquals(Drop("UNMAPPED_SERVER_RESPONSE"), nat.receiveFromTosha(udp(REAL, "10.0.0.2", 443, 40_001, data), 1_000))
        assertEquals(Drop("UNEXPECTED_TUN_DESTINATION"), nat.sendToTosha(udp("10.0.0.2", REAL, 40_000, 443, data), 1_000))
        assertEquals(Drop("UNEXPECTED_TUN_DESTINATION"), nat.sendToTosha(udp("10.0.0.2", "198.18.0.1", 40_000, 443, data), 1_000))
        assertEquals(Drop("MISSING_OR_EXPIRED_FAKEIP"), nat.sendToTosha(udp("10.0.0.2", "198.18.0.9", 40_000, 443, data), 1_000))
        // Cutting the packet to 27 bytes breaks its total length, and a negative clock is refused.
        assertEquals(Drop("INVALID_IPV4"), nat.sendToTosha(request.copyOf(27), 1_000))
        assertEquals(Drop("INVALID_CLOCK"), nat.sendToTosha(request, -1))

        // This NAT shares the registry but holds only one flow, so a second client port is
        // refused.
        val small = SmartMediaFlowNat(registry, maxFlows = 1)
        assertTrue(small.sendToTosha(udp("10.0.0.3", fake, 1_000, 443, data), 1_000) is Forward)
        assertEquals(Drop("NAT_CAPACITY_EXHAUSTED"), small.sendToTosha(udp("10.0.0.3", fake, 1_001, 443, data), 1_000))

        // After two idle minutes the flow is released, in the NAT and in the registry.
        assertEquals(Drop("UNMAPPED_SERVER_RESPONSE"), nat.receiveFromTosha(reply, 120_000))
        assertEquals(0, nat.activeCount())
        assertEquals(1, registry.activeFlowCount())
    }
}

class SmartIpv4PacketsTest {
    /**
     * Concatenates the chunks, pads an odd length with a zero byte, adds big-endian 16-bit words,
     * and folds carries back in until the sum fits in 16 bits.
     */
    private fun onesSum(vararg chunks: ByteArray): Int {
        val b = chunks.fold(ByteArray(0), ByteArray::plus).let { if (it.size % 2 == 1) it + 0 else it }
        var sum = 0L
        for (i in b.indices step 2) sum += ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
        while (sum ushr 16 != 0L) sum = (sum and 0xffff) + (sum ushr 16)
        return sum.toInt()
    }

    /** Independent check: the IPv4 header and the UDP pseudo-header plus segment each sum to 0xffff. */
    private fun assertChecksums(p: ByteArray) {
        assertEquals(0xffff, onesSum(p.copyOfRange(0, 20)))
        val segment = p.copyOfRange(20, p.size)
        // The pseudo-header is the addresses from bytes 12..19, a zero byte, protocol 17 and the
        // UDP length, followed by the segment.
        assertEquals(0xffff, onesSum(p.copyOfRange(12, 20), byteArrayOf(0, 17, 0, segment.size.toByte()), segment))
    }

    /**
     * Parses with checksum validation off unless asked, and returns the Invalid message.
     */
    private fun error(p: ByteArray, validate: Boolean = false) =
        assertThrows(SmartIpv4Packets.Invalid::class.java) { SmartIpv4Packets.parse(p, validate) }.message

    @Test
    fun checksumsAreWrittenValidatedAndKeptByRewrite() {
        // The 3-byte payload gives the odd length that needs padding.
        val packet = udp("10.0.0.2", "198.18.0.2", 40_000, 443, "odd".toByteArray(), identification = 7)
        assertChecksums(packet)
        val rewritten = SmartIpv4Packets.rewrite(SmartIpv4Packets.parse(packet), sourceIp = REAL, destinationIp = "10.0.0.2",
            sourcePort = 443, destinationPort = 40_000)
        assertChecksums(rewritten)
        val parsed = SmartIpv4Packets.parse(rewritten)
        assertEquals(listOf(REAL, 443, "10.0.0.2", 40_000), listOf(parsed.sourceIp, parsed.sourcePort, parsed.destinationIp, parsed.destinationPort))
        assertArrayEquals("odd".toByteArray(), parsed.payload)

        // Byte 28 is the first payload byte after 20 IP and 8 UDP bytes, and byte 8 is the TTL
        // covered by the header checksum.
        assertEquals("Invalid transport checksum", error(packet.with(28 to 'x'.code), validate = true))
        assertEquals("Invalid IPv4 header checksum", error(packet.with(8 to 1), validate = true))
        // With validation off, both broken checksums pass.
        SmartIpv4Packets.parse(packet.with(8 to 1, 28 to 'x'.code), validateChecksum = false)
        SmartIpv4Packets.parse(packet.with(26 to 0, 27 to 0)) // a zero UDP checksum means none was sent
        // rewrite refuses the non-canonical address 1.2.3.04.
        assertThrows(SmartIpv4Packets.Invalid::class.java) { SmartIpv4Packets.rewrite(SmartIpv4Packets.parse(packet), sourceIp = "1.2.3.04") }
    }

    @Test
    fun parseRefusesMalformedPackets() {
        val p = udp("10.0.0.2", "198.18.0.2", 40_000, 443, ByteArray(12)) // 40 bytes, room for a TCP header
        assertEquals("Invalid IPv4 packet length", error(p.copyOf(19)))
        assertEquals("Not IPv4", error(p.with(0 to 0x65)))
        assertEquals("Bad IPv4 IHL", error(p.with(0 to 0x44)))
        assertEquals("IPv4 total length mismatch", error(p + 0))
        // 0x60 includes the more-fragments bit, and byte 7 set to 1 is a fragment offset of 1.
        assertEquals("IPv4 fragmentation or reserved flag unsupported", error(p.with(6 to 0x60)))
        assertEquals("IPv4 fragmentation or reserved flag unsupported", error(p.with(7 to 1)))
        // Protocol 1 is neither TCP nor UDP, and bytes 22..23 are the destination port. A UDP
        // length of 21 does not match the 20-byte segment.
        assertEquals("Not supported TCP or UDP", error(p.with(9 to 1)))
        assertEquals("Zero transport port", error(p.with(22 to 0, 23 to 0)))
        assertEquals("Bad UDP length", error(p.with(25 to 21)))
        // As TCP, a data offset of 6 needs 24 bytes but the segment has 20; an offset of 5 fits
        // and parses as a 20-byte header.
        assertEquals("Bad TCP header length", error(p.with(9 to 6, 32 to 0x60)))
        assertEquals(20, SmartIpv4Packets.parse(p.with(9 to 6, 32 to 0x50), false).transportHeaderLength)
    }

    @Test
    fun onlyCanonicalAddressesAndTheBenchmarkRangeCount() {
        for (bad in listOf("01.2.3.4", "1.2.3", "256.0.0.1", "1.2.3.x", "1.2.3.4.5", "")) {
            assertThrows(bad, SmartIpv4Packets.Invalid::class.java) { SmartIpv4Packets.addressBytes(bad) }
        }
        assertArrayEquals(byteArrayOf(93, 1, 2, 3), SmartIpv4Packets.addressBytes(REAL))
        assertTrue(SmartIpv4Packets.fakeIpInReservedRange("198.18.0.0"))
        assertTrue(SmartIpv4Packets.fakeIpInReservedRange("198.19.255.255"))
        for (outside in listOf("198.17.255.255", "198.20.0.0", "199.18.0.1", "198.018.0.1")) {
            assertFalse(outside, SmartIpv4Packets.fakeIpInReservedRange(outside))
        }
    }
}
