/*
 * Parses and builds DNS wire messages for single-question IN traffic. decodeQuery turns a client
 * query into a SmartDnsWireQuery. encodeQuery rebuilds it for upstream use, and
 * decodeTrustedAnswer checks the upstream reply against that same query (ID, question, counts)
 * before walking its CNAME chain down to one result. encodeResponse then builds the reply for the
 * client within the UDP size the query offered. frameTcp and unframeTcp add or strip the TCP
 * length prefix, and every read goes through bounds-checked helpers, so malformed bytes surface as
 * SmartDnsWireException rather than an index error.
 */
package org.alredex.vpn.plus

import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Minimal DNS codec for Smart DNS.
 *
 * It handles exactly one standard IN question plus an optional root-level OPT EDNS0
 * record. No binary DNS label is ever converted into a String.
 */
internal object SmartDnsWire {
    /**
     * Values of the 16-bit TYPE and CLASS fields; readRr parses RDATA only for A, AAAA and CNAME,
     * and OPT is accepted only as the additional record of a query.
     */
    const val TYPE_A = 1
    const val TYPE_CNAME = 5
    const val TYPE_AAAA = 28
    const val TYPE_OPT = 41
    const val TYPE_SVCB = 64
    const val TYPE_HTTPS = 65
    const val CLASS_IN = 1

    /**
     * Response codes occupy the low four bits of the flags word, which is why encodeResponse
     * requires 0..15.
     */
    const val RCODE_NOERROR = 0
    const val RCODE_FORMERR = 1
    const val RCODE_SERVFAIL = 2
    const val RCODE_NXDOMAIN = 3
    const val RCODE_NOTIMP = 4
    const val RCODE_REFUSED = 5

    /**
     * Upper size bound for every message decoded or framed here, applied by decodeQuery,
     * decodeTrustedAnswer and both TCP helpers.
     */
    const val MAX_WIRE_BYTES = 4096
    private const val DEFAULT_UDP = 512
    private const val MAX_REPLY_UDP = 1232
    /**
     * These bound the work per message: pointer hops per name, total records after the question in
     * an upstream reply, and CNAME hops followed.
     */
    private const val MAX_COMPRESSION_JUMPS = 24
    private const val MAX_RECORDS = 64
    private const val MAX_ALIAS_JUMPS = 8

    /**
     * Accepts a 12-byte header, exactly one question and at most one OPT record, and requires
     * every byte to be consumed; the ID and RD bit are kept so the reply can echo them.
     */
    fun decodeQuery(wire: ByteArray): SmartDnsWireQuery {
        if (wire.size !in 12..MAX_WIRE_BYTES) throw SmartDnsWireException("Bad DNS query length")
        val flags = wire.u16(2)
        // Refuses messages with QR set, a non-zero opcode, TC set or the reserved Z bit.
        if (flags and 0x8000 != 0 || flags and 0x7800 != 0 || flags and 0x0200 != 0 || flags and 0x0040 != 0) {
            throw SmartDnsWireException("Not a supported standard DNS query")
        }
        // QDCOUNT must be 1, ANCOUNT and NSCOUNT 0, and ARCOUNT 0 or 1.
        if (wire.u16(4) != 1 || wire.u16(6) != 0 || wire.u16(8) != 0 || wire.u16(10) > 1) {
            throw SmartDnsWireException("Only one DNS question with optional EDNS is allowed")
        }

        val name = wire.readName(12)
        val host = SmartDomainNames.normalized(name.host) ?: throw SmartDnsWireException("Unsupported DNS question domain")
        // The question type is not restricted here, so callers receive any type; only the class is
        // checked.
        wire.requireBytes(name.nextOffset, 4)
        val type = wire.u16(name.nextOffset)
        val clazz = wire.u16(name.nextOffset + 2)
        if (clazz != CLASS_IN) throw SmartDnsWireException("Non-IN DNS question")
        var offset = name.nextOffset + 4
        // Without an OPT record the reply budget stays 512 bytes and DNSSEC OK stays false.
        var offered = DEFAULT_UDP
        var hadEdns = false
        var dnssecRequested = false
        if (wire.u16(10) == 1) {
            val optName = wire.readName(offset)
            // readName returns the root name as an empty host, so any label here means a non-root
            // OPT owner.
            if (optName.host.isNotEmpty()) throw SmartDnsWireException("EDNS name must be root")
            wire.requireBytes(optName.nextOffset, 10)
            if (wire.u16(optName.nextOffset) != TYPE_OPT) throw SmartDnsWireException("Unexpected DNS additional resource record")
            // The advertised size is clamped, so an offer of 4096 is stored as 1232 and an offer
            // of 100 as 512.
            offered = wire.u16(optName.nextOffset + 2).coerceIn(DEFAULT_UDP, MAX_REPLY_UDP)
            // The upper 16 bits of the OPT TTL hold the extended RCODE and version, both required
            // to be zero; the DO flag is bit 0x8000 of the lower half.
            val ttl = wire.u32(optName.nextOffset + 4)
            if (ttl ushr 16 != 0L) throw SmartDnsWireException("Unsupported EDNS version or extended RCODE")
            dnssecRequested = ttl and 0x8000L != 0L
            val rdLength = wire.u16(optName.nextOffset + 8)
            wire.requireBytes(optName.nextOffset + 10, rdLength)
            if (rdLength != 0) throw SmartDnsWireException("Unimplemented EDNS option")
            offset = optName.nextOffset + 10 + rdLength
            hadEdns = true
        }
        // Bytes left over after the question or the OPT record reject the query.
        if (offset != wire.size) throw SmartDnsWireException("Trailing DNS query bytes")

        return SmartDnsWireQuery(
            id = wire.u16(0),
            recursionDesired = flags and 0x0100 != 0,
            question = SmartDnsWireQuestion(host, type, clazz),
            offeredUdpSize = offered,
            hadEdns = hadEdns,
            dnssecRequested = dnssecRequested,
        )
    }

    /**
     * Accepts only a reply to the query built from question and reduces it to one address, one
     * CNAME target, an empty NOERROR result or a bare error rcode.
     */
    fun decodeTrustedAnswer(question: SmartDnsWireQuery, wire: ByteArray): SmartDnsResolvedWireAnswer {
        if (wire.size !in 12..MAX_WIRE_BYTES) throw SmartDnsWireException("Bad upstream response size")
        if (wire.u16(0) != question.id) throw SmartDnsWireException("DNS transaction ID mismatch")
        val flags = wire.u16(2)
        // Requires QR set, opcode zero and TC clear, so a truncated reply is refused rather than
        // partly used.
        if (flags and 0x8000 == 0 || flags and 0x7800 != 0 || flags and 0x0200 != 0) {
            throw SmartDnsWireException("Bad or truncated upstream DNS response")
        }
        val qd = wire.u16(4); val an = wire.u16(6)
        val ns = wire.u16(8); val ar = wire.u16(10)
        // With the 64-record limit, at most 64 readRr calls follow the question.
        if (qd != 1 || an + ns + ar > MAX_RECORDS) throw SmartDnsWireException("Bad upstream resource record count")

        val qName = wire.readName(12)
        wire.requireBytes(qName.nextOffset, 4)
        // The name is compared after normalization and the type against the original query, so a
        // reply to another question throws.
        val qHost = SmartDomainNames.normalized(qName.host)
        if (qHost != question.question.host || wire.u16(qName.nextOffset) != question.question.type ||
            wire.u16(qName.nextOffset + 2) != CLASS_IN
        ) {
            throw SmartDnsWireException("Upstream DNS question mismatch")
        }
        var offset = qName.nextOffset + 4
        val answers = ArrayList<Rr>(an)
        // Records are read back to back, each starting where the previous one ended; authority and
        // additional records are parsed only for validation and then dropped.
        repeat(an) { answers += wire.readRr(offset).also { offset = it.nextOffset } }
        repeat(ns + ar) { wire.readRr(offset).also { offset = it.nextOffset } }
        if (offset != wire.size) throw SmartDnsWireException("Trailing upstream DNS data")

        // Error rcodes are returned only after the whole message has parsed, so a malformed error
        // reply still throws.
        val rcode = flags and 0x000f
        if (rcode != RCODE_NOERROR) {
            return SmartDnsResolvedWireAnswer(rcode, null, null, null)
        }

        var current = question.question.host
        var minimumTtl = Long.MAX_VALUE
        val supportingCnames = ArrayList<String>()
        val seen = HashSet<String>()
        // Follow a linear CNAME chain from the question host; an owner carrying
        // both address records and a CNAME is rejected.
        repeat(MAX_ALIAS_JUMPS + 1) {
            if (!seen.add(current)) throw SmartDnsWireException("CNAME cycle")
            // For example, if a.example has a CNAME to b.example with TTL 300 and b.example has an
            // A record with TTL 60, the second pass returns that address with TTL min(300, 60) =
            // 60 and the chain [b.example].
            val address = answers.filter {
                it.clazz == CLASS_IN && it.owner == current && it.type == question.question.type &&
                    it.address != null
            }
            val alias = answers.filter {
                it.clazz == CLASS_IN && it.owner == current && it.type == TYPE_CNAME && it.cname != null
            }
            if (address.isNotEmpty() && alias.isNotEmpty()) {
                throw SmartDnsWireException("Conflicting DNS A/AAAA and CNAME owner")
            }
            if (address.size > 1) {
                val chosen = address.sortedBy { rr ->
                    rr.address!!.joinToString(".") { byte -> (byte.toInt() and 0xff).toString() }
                }.first()
                return SmartDnsResolvedWireAnswer(
                    rcode = RCODE_NOERROR,
                    type = chosen.type,
                    rdata = chosen.address,
                    ttlSeconds = minOf(minimumTtl, chosen.ttlSeconds),
                    cnameChain = supportingCnames.toList(),
                )
            }
            if (address.size == 1) return SmartDnsResolvedWireAnswer(
                rcode = RCODE_NOERROR,
                type = address[0].type,
                rdata = address[0].address,
                ttlSeconds = minOf(minimumTtl, address[0].ttlSeconds),
                cnameChain = supportingCnames.toList(),
            )
            val aliases = answers.filter {
                it.clazz == CLASS_IN && it.owner == current && it.type == TYPE_CNAME && it.cname != null
            }
            // A CNAME question is answered by the single alias at the current owner itself: rdata
            // stays null, the target goes into canonicalName, and the TTL is that alias's own.
            if (question.question.type == TYPE_CNAME && aliases.isNotEmpty()) {
                if (aliases.size != 1) throw SmartDnsWireException("Ambiguous CNAME")
                val alias = aliases[0]
                return SmartDnsResolvedWireAnswer(
                    rcode = RCODE_NOERROR,
                    type = TYPE_CNAME,
                    rdata = null,
                    ttlSeconds = alias.ttlSeconds,
                    canonicalName = alias.cname,
                    cnameChain = supportingCnames + alias.cname!!,
                )
            }
            // Finding neither an address nor an alias ends the walk with NOERROR and no data,
            // still listing the aliases followed so far.
            if (aliases.isEmpty()) return SmartDnsResolvedWireAnswer(
                rcode = RCODE_NOERROR,
                type = null,
                rdata = null,
                ttlSeconds = null,
                cnameChain = supportingCnames.toList(),
            )
            // Exactly one alias per owner is followed; its TTL lowers minimumTtl and its target
            // becomes the next owner.
            val cname = aliases[0]
            if (aliases.size > 1) throw SmartDnsWireException("Ambiguous CNAME chain")
            minimumTtl = minOf(minimumTtl, cname.ttlSeconds)
            val target = cname.cname!!
            supportingCnames += target
            current = target
        }
        // Reached only after MAX_ALIAS_JUMPS + 1 names produced no result, meaning more than eight
        // CNAME hops.
        throw SmartDnsWireException("CNAME chain exceeds supported depth")
    }

    /**
     * Keeps the client's ID, RD bit and question; the OPT record is written only if the client
     * sent one, with the clamped UDP size and the DO flag.
     */
    fun encodeQuery(question: SmartDnsWireQuery): ByteArray {
        val out = ByteArrayOutputStream()
        out.u16(question.id)
        out.u16(if (question.recursionDesired) 0x0100 else 0)
        out.u16(1); out.u16(0); out.u16(0); out.u16(if (question.hadEdns) 1 else 0)
        out.name(question.question.host)
        out.u16(question.question.type); out.u16(question.question.clazz)
        if (question.hadEdns) {
            out.write(0); out.u16(TYPE_OPT); out.u16(question.offeredUdpSize)
            out.u32(if (question.dnssecRequested) 0x00008000L else 0); out.u16(0)
        }
        return out.toByteArray()
    }

    /**
     * Sets QR and RA, echoes RD and the question, and adds at most one answer; an OPT record is
     * written exactly when the query had one.
     */
    fun encodeResponse(
        question: SmartDnsWireQuery,
        rcode: Int = RCODE_NOERROR,
        answer: SmartDnsWireAnswer? = null,
    ): ByteArray {
        require(rcode in 0..15)
        // An error rcode combined with an answer would send records under a failure code, so that
        // pairing is refused.
        if (rcode != RCODE_NOERROR && answer != null) throw SmartDnsWireException("DNS error cannot carry a success answer")
        val out = ByteArrayOutputStream()
        out.u16(question.id)
        out.u16(0x8080 or (if (question.recursionDesired) 0x0100 else 0) or rcode)
        out.u16(1); out.u16(if (answer == null) 0 else 1); out.u16(0); out.u16(if (question.hadEdns) 1 else 0)
        out.name(question.question.host)
        out.u16(question.question.type); out.u16(question.question.clazz)
        if (answer != null) {
            // A synthetic answer must match the question type and carry a TTL from 0 to 86400
            // seconds.
            if (answer.type != question.question.type || answer.ttlSeconds !in 0..86400) {
                throw SmartDnsWireException("Invalid synthetic DNS answer")
            }
            val expectedLength = when (answer.type) {
                TYPE_A -> 4
                TYPE_AAAA -> 16
                else -> -1
            }
            // CNAME RDATA is taken as an already encoded name, such as encodeCnameTarget produces;
            // it is only length-checked, not parsed.
            if (answer.type == TYPE_CNAME) {
                if (answer.rdata.isEmpty() || answer.rdata.size > 255) {
                    throw SmartDnsWireException("Invalid canonical DNS alias")
                }
            } else if (answer.rdata.size != expectedLength) {
                throw SmartDnsWireException("Bad outgoing DNS address length")
            }
            // 0xc00c is a compression pointer to offset 12, where the question name starts, so the
            // answer owner is the question name.
            out.u16(0xc00c); out.u16(answer.type); out.u16(CLASS_IN)
            out.u32(answer.ttlSeconds); out.u16(answer.rdata.size); out.write(answer.rdata)
        }
        if (question.hadEdns) {
            // Echo only the base OPT record; the DO bit is never set.
            out.write(0); out.u16(TYPE_OPT); out.u16(question.offeredUdpSize); out.u32(0); out.u16(0)
        }
        val bytes = out.toByteArray()
        // The budget is the one decoded from the query, 512 without EDNS; an oversized reply
        // throws instead of being truncated.
        if (bytes.size > question.offeredUdpSize) throw SmartDnsWireException("Synthetic DNS response exceeds UDP budget")
        return bytes
    }

    /**
     * Encodes a host as uncompressed wire labels for use as CNAME RDATA in encodeResponse.
     */
    fun encodeCnameTarget(host: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.name(host)
        return out.toByteArray()
    }

    /**
     * Prefixes the message with its big-endian 16-bit length, as DNS over TCP requires.
     */
    fun frameTcp(payload: ByteArray): ByteArray {
        if (payload.size !in 12..MAX_WIRE_BYTES) throw SmartDnsWireException("Unsupported TCP DNS payload size")
        val out = ByteArrayOutputStream()
        out.u16(payload.size)
        out.write(payload)
        return out.toByteArray()
    }

    /**
     * Expects exactly one complete frame: 32 bytes with prefix 30 yields the 30-byte message,
     * while any missing or extra byte throws.
     */
    fun unframeTcp(frame: ByteArray): ByteArray {
        if (frame.size < 2) throw SmartDnsWireException("Truncated TCP DNS frame")
        val length = frame.u16(0)
        if (length !in 12..MAX_WIRE_BYTES || frame.size != length + 2) {
            throw SmartDnsWireException("TCP DNS frame length mismatch")
        }
        return frame.copyOfRange(2, frame.size)
    }

    /**
     * Header-only reply with QR set, rcode FORMERR and all counts zero; the ID is echoed when at
     * least two bytes arrived and is 0 otherwise.
     */
    fun formerrForInvalidQuery(raw: ByteArray): ByteArray {
        val id = if (raw.size >= 2) raw.u16(0) else 0
        val out = ByteArrayOutputStream()
        out.u16(id); out.u16(0x8001)
        repeat(4) { out.u16(0) }
        return out.toByteArray()
    }

    /**
     * nextOffset is where parsing continues, which for a compressed name is just past its first
     * pointer.
     */
    private data class Name(val host: String, val nextOffset: Int)
    /**
     * address is set only for IN A/AAAA and cname only for IN CNAME; nextOffset points past the
     * RDATA.
     */
    private data class Rr(
        val owner: String,
        val type: Int,
        val clazz: Int,
        val ttlSeconds: Long,
        val address: ByteArray? = null,
        val cname: String? = null,
        val nextOffset: Int,
    )

    private fun ByteArray.requireBytes(offset: Int, count: Int) {
        /**
         * Long arithmetic keeps offset + count from overflowing Int before it is compared with the
         * size.
         */
        if (offset < 0 || count < 0 || offset.toLong() + count > size) {
            throw SmartDnsWireException("Truncated or out-of-bounds DNS field")
        }
    }

    private fun ByteArray.readByte(pos: Int): Int {
        requireBytes(pos, 1)
        return this[pos].toInt() and 0xff
    }

    /**
     * Big-endian reads, each byte bounds-checked through readByte.
     */
    private fun ByteArray.u16(pos: Int): Int = (readByte(pos) shl 8) or readByte(pos + 1)
    private fun ByteArray.u32(pos: Int): Long =
        ((u16(pos).toLong() shl 16) or u16(pos + 2).toLong())

    private fun ByteArrayOutputStream.u16(number: Int) {
        // Out-of-range values fail require with IllegalArgumentException, not
        // SmartDnsWireException.
        require(number in 0..0xffff)
        write((number ushr 8) and 0xff); write(number and 0xff)
    }

    private fun ByteArrayOutputStream.u32(number: Long) {
        require(number in 0..0xffff_ffffL)
        u16(((number ushr 16) and 0xffff).toInt()); u16((number and 0xffff).toInt())
    }

    /**
     * Follows compression pointers and joins labels with dots, returning an empty host for the
     * root name.
     */
    private fun ByteArray.readName(offset: Int): Name {
        requireBytes(offset, 1)
        var pos = offset
        var nextAfterPointer = -1
        var nameBytes = 1
        var jumps = 0
        val visitedPointers = HashSet<Int>()
        val labels = ArrayList<String>()
        while (true) {
            requireBytes(pos, 1)
            // Every position may be visited only once, so a repeated position
            // proves a compression cycle; longer valid chains are bounded by the
            // explicit depth limit below.
            if (!visitedPointers.add(pos)) throw SmartDnsWireException("DNS compression cycle")
            val length = readByte(pos)
            when (length and 0xc0) {
                0xc0 -> {
                    requireBytes(pos, 2)
                    val target = ((length and 0x3f) shl 8) or readByte(pos + 1)
                    // Pointers must go strictly backwards and past the 12-byte header, so a target
                    // never reaches the header bytes or forward data.
                    if (target < 12 || target >= pos) {
                        throw SmartDnsWireException("DNS pointer must point backwards to a name")
                    }
                    // Only the first pointer decides where the caller resumes, since later hops
                    // jump around earlier parts of the message.
                    if (nextAfterPointer < 0) nextAfterPointer = pos + 2
                    if (++jumps > MAX_COMPRESSION_JUMPS) throw SmartDnsWireException("Excessive DNS compression depth")
                    pos = target
                }
                0 -> {
                    if (length == 0) {
                        return Name(labels.joinToString("."), if (nextAfterPointer < 0) pos + 1 else nextAfterPointer)
                    }
                    if (length !in 1..63) throw SmartDnsWireException("Bad DNS label length")
                    requireBytes(pos + 1, length)
                    nameBytes += 1 + length
                    if (nameBytes > 255) throw SmartDnsWireException("Overlong DNS name")
                    labels += CharArray(length) { index ->
                        val byte = readByte(pos + 1 + index)
                        // Only printable ASCII without dots is accepted; other
                        // labels are refused rather than decoded.
                        if (byte !in 0x21..0x7e || byte == '.'.code) {
                            throw SmartDnsWireException("Unsupported binary DNS label")
                        }
                        byte.toChar()
                    }.concatToString()
                    pos += 1 + length
                    if (labels.size > 127) throw SmartDnsWireException("Too many DNS labels")
                }
                else -> throw SmartDnsWireException("Unsupported DNS label encoding")
            }
        }
    }

    /**
     * Writes the normalized host as length-prefixed ASCII labels plus a zero byte, without
     * compression; an empty label such as one from a doubled dot throws.
     */
    private fun ByteArrayOutputStream.name(name: String) {
        val normalized = SmartDomainNames.normalized(name) ?: throw SmartDnsWireException("Invalid DNS response name")
        normalized.split('.').forEach { label ->
            val bytes = label.toByteArray(Charsets.US_ASCII)
            if (bytes.size !in 1..63) throw SmartDnsWireException("Bad output label")
            write(bytes.size); write(bytes)
        }
        write(0)
    }

    /**
     * Parses one record at offset: A and AAAA RDATA is copied, a CNAME target is parsed and
     * normalized, and other types are skipped by RDLENGTH.
     */
    private fun ByteArray.readRr(offset: Int): Rr {
        val owner = readName(offset)
        requireBytes(owner.nextOffset, 10)
        val type = u16(owner.nextOffset)
        val clazz = u16(owner.nextOffset + 2)
        val ttl = u32(owner.nextOffset + 4)
        val length = u16(owner.nextOffset + 8)
        val rdStart = owner.nextOffset + 10
        requireBytes(rdStart, length)
        val next = rdStart + length
        val address = when {
            type == TYPE_A && clazz == CLASS_IN -> {
                if (length != 4) throw SmartDnsWireException("Malformed IPv4 DNS answer")
                copyOfRange(rdStart, next)
            }
            type == TYPE_AAAA && clazz == CLASS_IN -> {
                if (length != 16) throw SmartDnsWireException("Malformed IPv6 DNS answer")
                copyOfRange(rdStart, next)
            }
            else -> null
        }
        // The target may use pointers into earlier data, but the position where parsing resumes
        // must equal the end of the RDATA.
        val cname = if (type == TYPE_CNAME && clazz == CLASS_IN) {
            val target = readName(rdStart)
            if (target.nextOffset != next) throw SmartDnsWireException("CNAME RDATA length mismatch")
            SmartDomainNames.normalized(target.host)
                ?: throw SmartDnsWireException("Invalid CNAME hostname")
        } else null
        // Owners are lowercased with Locale.ROOT, so owner matching in decodeTrustedAnswer ignores
        // letter case on the record side and does not depend on the default locale.
        return Rr(owner.host.lowercase(Locale.ROOT), type, clazz, ttl, address, cname, next)
    }
}
