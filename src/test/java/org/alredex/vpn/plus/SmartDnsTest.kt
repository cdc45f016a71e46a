/*
 * Tests the DNS wire codec and the exchange that answers app queries. Small helpers build queries,
 * raw resource records and upstream replies byte by byte. Many cases flip one byte of a known
 * encoding at a fixed offset to hit one check of decodeQuery or decodeTrustedAnswer and compare
 * its exact message. SmartDnsExchangeTest routes every upstream lookup through a replaceable
 * function that records the egress it was asked to use. This lets the tests count which queries
 * reached upstream and which were refused, answered locally or served from cache.
 */
package org.alredex.vpn.plus

import org.alredex.vpn.plus.SmartDnsWire.RCODE_NOERROR
import org.alredex.vpn.plus.SmartDnsWire.RCODE_NOTIMP
import org.alredex.vpn.plus.SmartDnsWire.RCODE_NXDOMAIN
import org.alredex.vpn.plus.SmartDnsWire.RCODE_REFUSED
import org.alredex.vpn.plus.SmartDnsWire.RCODE_SERVFAIL
import org.alredex.vpn.plus.SmartDnsWire.TYPE_A
import org.alredex.vpn.plus.SmartDnsWire.TYPE_AAAA
import org.alredex.vpn.plus.SmartDnsWire.TYPE_CNAME
import org.alredex.vpn.plus.SmartDnsWire.TYPE_HTTPS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException
import java.nio.ByteBuffer

/**
 * The defaults give a query with ID 0x1234, recursion desired, class IN, a 512-byte UDP size and
 * no EDNS record.
 */
private fun query(host: String, type: Int = TYPE_A, id: Int = 0x1234, edns: Boolean = false, udp: Int = 512, dnssec: Boolean = false) =
    SmartDnsWireQuery(id, true, SmartDnsWireQuestion(host, type, SmartDnsWire.CLASS_IN), udp, edns, dnssec)

/**
 * Each int keeps only its low eight bits, so 198 is stored as the byte 0xC6.
 */
private fun ip(vararg octets: Int) = ByteArray(octets.size) { octets[it].toByte() }

/**
 * Works on a copy, so one base encoding can be patched differently in each case.
 */
private fun ByteArray.patched(vararg at: Pair<Int, Int>) = copyOf().also { for ((i, v) in at) it[i] = v.toByte() }

/**
 * The owner name is written uncompressed, followed by 10 fixed bytes: type, class 1, TTL and rdata
 * length. An A record for "c.example" is therefore 11 + 10 + 4 = 25 bytes.
 */
private fun rr(owner: String, type: Int, ttl: Int, rdata: ByteArray): ByteArray = SmartDnsWire.encodeCnameTarget(owner) +
    ByteBuffer.allocate(10 + rdata.size).putShort(type.toShort()).putShort(1).putInt(ttl).putShort(rdata.size.toShort()).put(rdata).array()

private fun cname(owner: String, target: String, ttl: Int = 60) = rr(owner, TYPE_CNAME, ttl, SmartDnsWire.encodeCnameTarget(target))

/** An upstream reply to [q] (its question echoed) with the given rcode and answer records. */
private fun reply(q: SmartDnsWireQuery, rcode: Int, vararg answers: ByteArray): ByteArray =
    (SmartDnsWire.encodeQuery(q.copy(hadEdns = false)) + answers.fold(ByteArray(0), ByteArray::plus))
        .patched(2 to 0x81, 3 to (0x80 or rcode), 7 to answers.size)

class SmartDnsWireTest {
    // Returns the message of the exception decodeQuery must throw; the test fails if the call
    // returns normally.
    private fun decodeError(wire: ByteArray) =
        assertThrows(SmartDnsWireException::class.java) { SmartDnsWire.decodeQuery(wire) }.message

    private fun trustedError(q: SmartDnsWireQuery, wire: ByteArray) =
        assertThrows(SmartDnsWireException::class.java) { SmartDnsWire.decodeTrustedAnswer(q, wire) }.message

    @Test
    fun decodeQueryAcceptsOnlyOneStandardInQuestion() {
        val q = query("ab.example")
        val good = SmartDnsWire.encodeQuery(q) // header 0..11, name 12..23, type 24..25, class 26..27
        assertEquals(q, SmartDnsWire.decodeQuery(good))
        // Byte 13 is the first letter of "ab", and an upper-case letter there decodes to the same
        // query.
        assertEquals(q, SmartDnsWire.decodeQuery(good.patched(13 to 'A'.code)))
        // Clearing byte 2 drops the recursion-desired bit, and byte 3 set to 0x10 (the CD bit) is
        // tolerated.
        assertEquals(q.copy(recursionDesired = false), SmartDnsWire.decodeQuery(good.patched(2 to 0, 3 to 0x10)))

        // 11 bytes cannot hold the 12-byte header, and 4097 bytes is over the accepted size.
        assertEquals("Bad DNS query length", decodeError(good.copyOf(11)))
        assertEquals("Bad DNS query length", decodeError(good + ByteArray(4097 - good.size)))
        // In turn, the response bit, opcode 1, the truncation bit and the reserved Z bit each make
        // the query unsupported.
        for (flags in listOf(2 to 0x81, 2 to 0x09, 2 to 0x03, 3 to 0x40)) {
            assertEquals("Not a supported standard DNS query", decodeError(good.patched(flags)))
        }
        // A question count of 0 or 2, one answer, one authority record or two additional records
        // are each refused; a single additional record is left for EDNS.
        for (count in listOf(5 to 0, 5 to 2, 7 to 1, 9 to 1, 11 to 2)) {
            assertEquals("Only one DNS question with optional EDNS is allowed", decodeError(good.patched(count)))
        }
        // Byte 13 sits inside the first label. A space there is refused as binary and a star as
        // not a plain domain; a length byte of 0x40 uses the reserved label type.
        assertEquals("Unsupported binary DNS label", decodeError(good.patched(13 to ' '.code)))
        assertEquals("Unsupported DNS question domain", decodeError(good.patched(13 to '*'.code)))
        assertEquals("Unsupported DNS label encoding", decodeError(good.patched(12 to 0x40)))
        // A pointer at offset 12 may target neither offset 5, inside the header, nor offset 20,
        // further on.
        assertEquals("DNS pointer must point backwards to a name", decodeError(good.patched(12 to 0xc0, 13 to 5)))
        assertEquals("DNS pointer must point backwards to a name", decodeError(good.patched(12 to 0xc0, 13 to 20)))
        // Class 3 instead of 1 is refused, and cutting the query at 26 bytes splits the class
        // field.
        assertEquals("Non-IN DNS question", decodeError(good.patched(27 to 3)))
        assertEquals("Truncated or out-of-bounds DNS field", decodeError(good.copyOf(26)))
        assertEquals("Trailing DNS query bytes", decodeError(good + 0))
    }

    @Test
    fun decodeQueryChecksTheEdnsRecord() {
        // OPT layout: root name at 28, type 29..30, UDP size 31..32, extended RCODE 33, version
        // 34, flags 35..36 and data length 37..38.
        val edns = SmartDnsWire.encodeQuery(query("ab.example", edns = true, udp = 4096, dnssec = true)) // OPT at 28..38
        // An offered size of 4096 comes back as 1232, and on the next line a size of 100 comes
        // back as 512.
        assertEquals(query("ab.example", edns = true, udp = 1232, dnssec = true), SmartDnsWire.decodeQuery(edns))
        assertEquals(512, SmartDnsWire.decodeQuery(edns.patched(31 to 0, 32 to 100, 35 to 0)).offeredUdpSize)
        // Byte 35 holds the DO bit, so clearing it turns dnssecRequested off.
        assertEquals(false, SmartDnsWire.decodeQuery(edns.patched(35 to 0)).dnssecRequested)

        // Replacing the root name with a pointer to the question name at offset 12 is refused.
        assertEquals("EDNS name must be root", decodeError(edns.patched(28 to 0xc0, 29 to 12)))
        // A type low byte of 42 makes the additional record something other than OPT.
        assertEquals("Unexpected DNS additional resource record", decodeError(edns.patched(30 to 42)))
        assertEquals("Unsupported EDNS version or extended RCODE", decodeError(edns.patched(33 to 1)))
        assertEquals("Unsupported EDNS version or extended RCODE", decodeError(edns.patched(34 to 1)))
        // Four appended bytes with a data length of 4 form one option of code 0 and length 0,
        // which is refused.
        assertEquals("Unimplemented EDNS option", decodeError((edns + ByteArray(4)).patched(38 to 4)))
    }

    @Test
    fun encodeResponseRoundTripsAndGuardsItsAnswer() {
        val q = query("www.example", id = 0xbeef, edns = true, udp = 1232)
        val reply = SmartDnsWire.encodeResponse(q, answer = SmartDnsWireAnswer(TYPE_A, 300, ip(93, 1, 2, 3)))
        // Bytes 0..3 are the echoed ID, then 0x81 (response, recursion desired) and 0x80
        // (recursion available, NOERROR).
        assertEquals(listOf(0xbe, 0xef, 0x81, 0x80), reply.take(4).map { it.toInt() and 0xff })
        val decoded = SmartDnsWire.decodeTrustedAnswer(q, reply)
        assertEquals(listOf<Any?>(RCODE_NOERROR, TYPE_A, 300L), listOf(decoded.rcode, decoded.type, decoded.ttlSeconds))
        assertArrayEquals(ip(93, 1, 2, 3), decoded.rdata)

        val six = query("www.example", TYPE_AAAA)
        assertArrayEquals(ByteArray(16) { it.toByte() }, SmartDnsWire.decodeTrustedAnswer(six,
            SmartDnsWire.encodeResponse(six, answer = SmartDnsWireAnswer(TYPE_AAAA, 0, ByteArray(16) { it.toByte() }))).rdata)
        val alias = query("www.example", TYPE_CNAME)
        val canonical = SmartDnsWire.decodeTrustedAnswer(alias, SmartDnsWire.encodeResponse(alias,
            answer = SmartDnsWireAnswer(TYPE_CNAME, 60, SmartDnsWire.encodeCnameTarget("edge.example"))))
        // For a CNAME question, the alias target is both the canonical name and the one-link
        // chain.
        assertEquals("edge.example" to listOf("edge.example"), canonical.canonicalName to canonical.cnameChain)
        val nx = SmartDnsWire.decodeTrustedAnswer(q, SmartDnsWire.encodeResponse(q, RCODE_NXDOMAIN))
        // NXDOMAIN carries no answer, so the decoded type is null.
        assertEquals(RCODE_NXDOMAIN to null, nx.rcode to nx.type)

        val answer = SmartDnsWireAnswer(TYPE_A, 60, ip(93, 1, 2, 3))
        // Refused in turn: an answer with SERVFAIL, an A answer to an AAAA question, a TTL of
        // 86401 seconds and a three-byte IPv4 address.
        assertThrows(SmartDnsWireException::class.java) { SmartDnsWire.encodeResponse(q, RCODE_SERVFAIL, answer) }
        assertThrows(SmartDnsWireException::class.java) { SmartDnsWire.encodeResponse(six, answer = answer) }
        assertThrows(SmartDnsWireException::class.java) { SmartDnsWire.encodeResponse(q, answer = answer.copy(ttlSeconds = 86_401)) }
        assertThrows(SmartDnsWireException::class.java) { SmartDnsWire.encodeResponse(q, answer = answer.copy(rdata = ip(1, 2, 3))) }
        // A 253-character name with a same-length alias makes a 538-byte reply: over 512, within 1232.
        val long = listOf(63, 63, 63, 61).joinToString(".") { "a".repeat(it) }
        val longAlias = SmartDnsWireAnswer(TYPE_CNAME, 60, SmartDnsWire.encodeCnameTarget(long))
        // Without EDNS the 512-byte limit applies, so this 538-byte reply is refused.
        assertThrows(SmartDnsWireException::class.java) { SmartDnsWire.encodeResponse(query(long, TYPE_CNAME), answer = longAlias) }
        // The sizes add up as 12 header + 259 question (a 255-byte name plus type and class) + 267
        // answer (a 2-byte owner, 10 fixed bytes and 255 rdata) = 538, plus the 11-byte OPT record
        // = 549.
        assertEquals(549, SmartDnsWire.encodeResponse(query(long, TYPE_CNAME, edns = true, udp = 1232), answer = longAlias).size)
    }

    @Test
    fun decodeTrustedAnswerFollowsCnameChains() {
        val q = query("a.example")
        // The records are given out of order, so the chain is followed by owner name. The reported
        // TTL is the smallest along the chain: min(600, 300, 60) = 60.
        val followed = SmartDnsWire.decodeTrustedAnswer(q, reply(q, 0,
            rr("c.example", TYPE_A, 600, ip(93, 1, 2, 3)), cname("a.example", "b.example", 300), cname("b.example", "c.example", 60)))
        assertEquals(listOf<Any?>(TYPE_A, 60L, listOf("b.example", "c.example")),
            listOf(followed.type, followed.ttlSeconds, followed.cnameChain))
        assertArrayEquals(ip(93, 1, 2, 3), followed.rdata)

        val first = rr("a.example", TYPE_A, 60, ip(9, 9, 9, 9)); val second = rr("a.example", TYPE_A, 60, ip(10, 0, 0, 1))
        assertArrayEquals(ip(10, 0, 0, 1), SmartDnsWire.decodeTrustedAnswer(q, reply(q, 0, first, second)).rdata)
        assertArrayEquals(ip(10, 0, 0, 1), SmartDnsWire.decodeTrustedAnswer(q, reply(q, 0, second, first)).rdata)

        // The alias leads to b.example but the only address belongs to x.example, so the reply is
        // NOERROR with no type and a one-link chain.
        val deadEnd = SmartDnsWire.decodeTrustedAnswer(q, reply(q, 0, cname("a.example", "b.example"), rr("x.example", TYPE_A, 60, ip(1, 1, 1, 1))))
        assertEquals(listOf<Any?>(RCODE_NOERROR, null, listOf("b.example")), listOf(deadEnd.rcode, deadEnd.type, deadEnd.cnameChain))

        val h0 = query("h0.example")
        // chain(n) links h0 through hn with n CNAMEs and ends with an A record for hn; 8 links
        // pass and 9 are too deep.
        fun chain(links: Int) = reply(h0, 0, *Array(links) { cname("h$it.example", "h${it + 1}.example") },
            rr("h$links.example", TYPE_A, 60, ip(93, 1, 2, 3)))
        assertEquals(8, SmartDnsWire.decodeTrustedAnswer(h0, chain(8)).cnameChain.size)
        assertEquals("CNAME chain exceeds supported depth", trustedError(h0, chain(9)))
    }

    @Test
    fun decodeTrustedAnswerRefusesMismatchedOrInconsistentReplies() {
        val q = query("a.example")
        val ok = reply(q, 0, rr("a.example", TYPE_A, 60, ip(93, 1, 2, 3)))
        // Each case breaks one thing: ID 1 against 0x1234, then another name, then another type.
        assertEquals("DNS transaction ID mismatch", trustedError(q, reply(q.copy(id = 1), 0)))
        assertEquals("Upstream DNS question mismatch", trustedError(q, reply(query("b.example"), 0)))
        assertEquals("Upstream DNS question mismatch", trustedError(q, reply(query("a.example", TYPE_AAAA), 0)))
        // Byte 2 set to 0x01 clears the response bit and 0x83 sets truncation; both are refused.
        assertEquals("Bad or truncated upstream DNS response", trustedError(q, ok.patched(2 to 0x01)))
        assertEquals("Bad or truncated upstream DNS response", trustedError(q, ok.patched(2 to 0x83)))
        assertEquals("Bad upstream resource record count", trustedError(q, ok.patched(7 to 65)))
        assertEquals("Trailing upstream DNS data", trustedError(q, ok + 0))
        // Trailing bytes are refused even when NXDOMAIN carries no records.
        assertEquals("Trailing upstream DNS data", trustedError(q, reply(q, RCODE_NXDOMAIN) + 0))
        assertEquals("Malformed IPv4 DNS answer", trustedError(q, reply(q, 0, rr("a.example", TYPE_A, 60, ip(1, 2, 3)))))
        // A loop back to a.example, an owner with both a CNAME and an A record, and two CNAMEs for
        // one owner are each refused.
        assertEquals("CNAME cycle", trustedError(q, reply(q, 0, cname("a.example", "b.example"), cname("b.example", "a.example"))))
        assertEquals("Conflicting DNS A/AAAA and CNAME owner",
            trustedError(q, reply(q, 0, cname("a.example", "b.example"), rr("a.example", TYPE_A, 60, ip(93, 1, 2, 3)))))
        assertEquals("Ambiguous CNAME chain", trustedError(q, reply(q, 0, cname("a.example", "b.example"), cname("a.example", "c.example"))))
    }
}

class SmartDnsExchangeTest {
    /**
     * Names under tunnel.test are the protected ones, and com.direct.app is refused when it asks
     * for them.
     */
    private val routes = SmartRoutePolicy(setOf("tunnel.test"), directPackages = setOf("com.direct.app"))
    private val registry = SmartFakeIpRegistry()
    private val egresses = mutableListOf<SmartDnsUpstreamEgress>()
    /**
     * Replaced per test; the default null reply becomes SERVFAIL, as the first failure case shows.
     */
    private var upstream: (SmartDnsWireQuery) -> ByteArray? = { null }
    /**
     * The resolver records the egress chosen for each call before asking upstream, so egresses
     * lists every query that went out.
     */
    private val exchange = SmartDnsExchange(routes, SmartDnsPolicy(routes, registry), { q, egress -> egresses += egress; upstream(q) })

    /**
     * Uses time 1000 and, unless given, an ordinary app. The reply is decoded against q, so a
     * mismatched reply fails the test.
     */
    private fun ask(q: SmartDnsWireQuery, app: String? = "com.some.app") =
        SmartDnsWire.decodeTrustedAnswer(q, exchange.handleUdp(SmartDnsWire.encodeQuery(q), app, 1_000L))

    /**
     * Echoes the question's type with a 300-second TTL, so one function serves both A and AAAA
     * questions.
     */
    private fun answering(vararg octets: Int): (SmartDnsWireQuery) -> ByteArray =
        { q -> SmartDnsWire.encodeResponse(q, answer = SmartDnsWireAnswer(q.question.type, 300, ip(*octets))) }

    @Test
    fun refusalsAndEmptyAnswersNeverReachUpstream() {
        val formerr = exchange.handleUdp(ip(0x12, 0x34, 0, 0), null, 1_000L)
        // Four bytes are too short. The reply keeps ID 0x1234, sets only the response bit and
        // FORMERR, and has zero counts.
        assertEquals(listOf(0x12, 0x34, 0x80, 0x01, 0, 0, 0, 0, 0, 0, 0, 0), formerr.map { it.toInt() and 0xff })
        assertEquals(RCODE_REFUSED, ask(query("video.tunnel.test"), app = "com.direct.app").rcode)
        // Type 16 and HTTPS are not implemented for a plain name, and a DNSSEC request gives
        // SERVFAIL.
        assertEquals(RCODE_NOTIMP, ask(query("plain.test", type = 16)).rcode)
        assertEquals(RCODE_NOTIMP, ask(query("plain.test", TYPE_HTTPS)).rcode)
        assertEquals(RCODE_SERVFAIL, ask(query("plain.test", edns = true, dnssec = true)).rcode)
        // For a protected name, HTTPS and AAAA questions get an empty NOERROR answer without
        // asking upstream.
        for (type in listOf(TYPE_HTTPS, TYPE_AAAA)) {
            val empty = ask(query("video.tunnel.test", type))
            assertEquals(RCODE_NOERROR to null, empty.rcode to empty.type)
        }
        assertEquals(emptyList<SmartDnsUpstreamEgress>(), egresses)
    }

    @Test
    fun protectedHostGetsLeasedFakeAddressThroughTunnel() {
        upstream = answering(93, 1, 2, 3)
        val fake = ask(query("video.tunnel.test"))
        assertArrayEquals(ip(198, 18, 0, 2), fake.rdata)
        assertEquals(300L, fake.ttlSeconds)
        assertEquals(listOf(SmartDnsUpstreamEgress.VIA_TOSHA_WSS), egresses)
        assertEquals("93.1.2.3", registry.beginFlow("198.18.0.2", "flow", 1_000L)?.realIpv4)

        // A tunnelled alias must stay inside the protected names.
        fun aliasTo(target: String): (SmartDnsWireQuery) -> ByteArray = { q ->
            SmartDnsWire.encodeResponse(q, answer = SmartDnsWireAnswer(TYPE_CNAME, 60, SmartDnsWire.encodeCnameTarget(target)))
        }
        upstream = aliasTo("cdn.other.test")
        // An alias leading out of tunnel.test fails, while one staying inside it is returned.
        assertEquals(RCODE_SERVFAIL, ask(query("video.tunnel.test", TYPE_CNAME)).rcode)
        upstream = aliasTo("cdn.tunnel.test")
        assertEquals("cdn.tunnel.test", ask(query("img.tunnel.test", TYPE_CNAME)).canonicalName)
    }

    @Test
    fun directHostGetsRealAnswerOnceCachedAndNeverThroughProtectedAlias() {
        upstream = answering(93, 1, 2, 3)
        assertArrayEquals(ip(93, 1, 2, 3), ask(query("plain.test")).rdata)
        // The second identical query is served from cache, so egresses holds a single
        // ANDROID_DIRECT entry.
        assertArrayEquals(ip(93, 1, 2, 3), ask(query("plain.test")).rdata)
        assertEquals(listOf(SmartDnsUpstreamEgress.ANDROID_DIRECT), egresses)
        upstream = answering(*IntArray(16) { it })
        assertEquals(16, ask(query("plain.test", TYPE_AAAA)).rdata?.size)

        // A plain name whose alias leads into tunnel.test is refused rather than answered
        // directly.
        upstream = { q -> reply(q, 0, cname("via.test", "cdn.tunnel.test"), rr("cdn.tunnel.test", TYPE_A, 60, ip(93, 1, 2, 3))) }
        assertEquals(RCODE_REFUSED, ask(query("via.test")).rcode)
    }

    @Test
    fun upstreamFailuresBecomeServfailAndAreNotCached() {
        val q = query("plain.test")
        assertEquals(RCODE_SERVFAIL, ask(q).rcode)
        upstream = { throw IOException("down") }
        assertEquals(RCODE_SERVFAIL, ask(q).rcode)
        // A reply with the wrong ID and an upstream rcode of 2 both become SERVFAIL.
        upstream = { reply(it.copy(id = it.id + 1), 0) }
        assertEquals(RCODE_SERVFAIL, ask(q).rcode)
        upstream = { reply(it, 2) }
        assertEquals(RCODE_SERVFAIL, ask(q).rcode)
        upstream = { reply(it, RCODE_NXDOMAIN) }
        // NXDOMAIN is passed through, and the next query still reaches upstream, so it was not
        // served from cache.
        assertEquals(RCODE_NXDOMAIN, ask(q).rcode)
        upstream = answering(93, 1, 2, 3)
        assertArrayEquals(ip(93, 1, 2, 3), ask(q).rdata)
        assertArrayEquals(ip(93, 1, 2, 3), ask(q).rdata)
        assertEquals(6, egresses.size) // every failure went upstream again; the last answer came from the cache
    }
}
