/*
 * Parses, checks, rewrites and builds IPv4 packets that carry TCP or UDP. parse rejects malformed
 * or fragmented input by throwing Invalid, and returns a Parsed that holds its own copy of the
 * bytes plus the header offsets. rewrite takes that Parsed, swaps addresses and ports in a fresh
 * copy and recomputes both checksums. udp builds an unfragmented datagram from scratch. All
 * checksums go through one ones'-complement helper, and transport checksums start from the
 * pseudo-header sum.
 */
package org.alredex.vpn.plus

object SmartIpv4Packets {

  const val TCP = 6
  const val UDP = 17

  private const val IPV4_MIN = 20
  private const val TCP_MIN = 20
  private const val UDP_MIN = 8
  private const val MAX_PACKET = 65535

  class Invalid(reason: String) : IllegalArgumentException(reason)

  data class Parsed(
    val bytes: ByteArray,

    val sourceIp: String,
    val destinationIp: String,
    val sourcePort: Int,
    val destinationPort: Int,

    val protocol: Int,
    val ipHeaderLength: Int,
    val transportHeaderLength: Int,

    val transportOffset: Int,
    val payloadOffset: Int,
    val totalLength: Int,
  ) {
    /**
     * Each access returns a new array covering payloadOffset up to totalLength, so changing it
     * does not touch bytes.
     */
    val payload: ByteArray
      get() = bytes.copyOfRange(payloadOffset, totalLength)
  }

  fun addressBytes(ip: String): ByteArray {
    val parts = ip.split('.')
    if (parts.size != 4 || parts.any { it.isEmpty() || it.length > 3 || (it.length > 1 && it[0] == '0') || !it.all(Char::isDigit) })
      throw Invalid("Not a canonical IPv4 address")
    return ByteArray(4) { index ->
      val n = parts[index].toIntOrNull()
      if (n == null || n !in 0..255)
        throw Invalid("Invalid IPv4 octet")
      n.toByte()
    }
  }

  private fun addressAt(data: ByteArray, at: Int): String =
    (0..3).joinToString(".") { data[at + it].toInt().and(0xff).toString() }

  private fun u16(data: ByteArray, at: Int): Int =
    (data[at].toInt().and(0xff) shl 8) or data[at + 1].toInt().and(0xff)

  private fun put16(data: ByteArray, at: Int, n: Int) {
    if (n !in 0..0xffff)
      throw Invalid("Invalid 16-bit value")
    data[at] = (n ushr 8).toByte()
    data[at + 1] = n.toByte()
  }

  /**
   * Adds big-endian 16-bit words from start, pads an odd last byte as a high byte, folds carries
   * and returns the complement. Words 0x0001 and 0xffff sum to 0x10000, which folds to 0x0001 and
   * returns 0xfffe. Summed over a region that already holds its correct checksum, the result is 0,
   * which parse relies on.
   */
  private fun checksum(data: ByteArray, start: Int, length: Int, seed: Long = 0): Int {
    var sum = seed
    var i = start
    val end = start + length
    while (i + 1 < end) {
      sum += u16(data, i).toLong()
      i += 2
    }
    if (i < end)
      sum += data[i].toLong().and(0xff) shl 8
    while ((sum ushr 16) != 0L)
      sum = (sum and 0xffff) + (sum ushr 16)
    return sum.inv().toInt().and(0xffff)
  }

  /**
   * Seeds the transport checksum with the pseudo-header: protocol, transport length and the four
   * address words at offsets 12 to 18. Carries are folded later in checksum.
   */
  private fun pseudoSeed(ip: ByteArray, proto: Int, length: Int): Long =
    (proto + length).toLong() +
    listOf(12, 14, 16, 18).sumOf { u16(ip, it).toLong() }

  fun parse(packet: ByteArray, validateChecksum: Boolean = true): Parsed {
    if (packet.size !in IPV4_MIN..MAX_PACKET)
      throw Invalid("Invalid IPv4 packet length")
    if (packet[0].toInt().and(0xff) ushr 4 != 4)
      throw Invalid("Not IPv4")
    // The low nibble counts 32-bit words, so a first byte of 0x45 gives 20.
    val ihl = (packet[0].toInt() and 0xf) * 4
    if (ihl !in IPV4_MIN..60 || packet.size < ihl)
      throw Invalid("Bad IPv4 IHL")
    val total = u16(packet, 2)
    if (total != packet.size)
      throw Invalid("IPv4 total length mismatch")
    // The mask keeps every flag and offset bit except DF (0x4000), so DF alone passes, while MF,
    // the reserved bit or any fragment offset is rejected.
    if (u16(packet, 6) and 0xbfff != 0)
      throw Invalid("IPv4 fragmentation or reserved flag unsupported")
    if (validateChecksum && checksum(packet, 0, ihl) != 0)
      throw Invalid("Invalid IPv4 header checksum")
    val proto = packet[9].toInt().and(0xff)
    if (proto != TCP && proto != UDP)
      throw Invalid("Not supported TCP or UDP")
    val min = when (proto) {
      TCP  -> TCP_MIN
      else -> UDP_MIN
    }
    // Guarantees that the port, UDP length and TCP data-offset reads below stay inside the packet.
    if (ihl + min > total)
      throw Invalid("Truncated transport header")
    val sourcePort = u16(packet, ihl)
    val destinationPort = u16(packet, ihl + 2)
    if (sourcePort == 0 || destinationPort == 0)
      throw Invalid("Zero transport port")
    val transportLength = total - ihl
    val transportHeader = when (proto) {
      UDP -> {
        if (u16(packet, ihl + 4) != transportLength)
          throw Invalid("Bad UDP length")
        8
      }
      else -> {
        // The TCP data offset is the high nibble of header byte 12, counted in 32-bit words.
        val n = (packet[ihl + 12].toInt().and(0xff) ushr 4) * 4
        if (n !in TCP_MIN..60 || n > transportLength)
          throw Invalid("Bad TCP header length")
        n
      }
    }
    if (validateChecksum) {
      val checksumAt = ihl + when (proto) {
        UDP  -> 6
        else -> 16
      }
      val wire = u16(packet, checksumAt)
      // A zero UDP checksum means the sender did not compute one
      if ((proto == TCP || wire != 0) &&
        checksum(packet, ihl, transportLength, pseudoSeed(packet, proto, transportLength)) != 0
      )
        throw Invalid("Invalid transport checksum")
    }
    // Copying keeps Parsed unaffected if the caller later changes the input array.
    return Parsed(
      bytes = packet.copyOf(),
      sourceIp = addressAt(packet, 12),
      destinationIp = addressAt(packet, 16),
      sourcePort = sourcePort,
      destinationPort = destinationPort,
      protocol = proto,
      ipHeaderLength = ihl,
      transportHeaderLength = transportHeader,
      transportOffset = ihl,
      payloadOffset = ihl + transportHeader,
      totalLength = total,
    )
  }

  fun rewrite(
    original: Parsed,
    sourceIp: String = original.sourceIp,
    destinationIp: String = original.destinationIp,
    sourcePort: Int = original.sourcePort,
    destinationPort: Int = original.destinationPort,
  ): ByteArray {
    // Lengths never change here, so the copy keeps totalLength valid.
    val packet = original.bytes.copyOf()
    addressBytes(sourceIp).copyInto(packet, 12)
    addressBytes(destinationIp).copyInto(packet, 16)
    val t = original.transportOffset
    put16(packet, t, sourcePort)
    put16(packet, t + 2, destinationPort)

    // The old checksum must be zeroed before summing, or it would be counted in the new one.
    put16(packet, 10, 0)
    put16(packet, 10, checksum(packet, 0, original.ipHeaderLength))

    val checksumAt = t + when (original.protocol) {
      UDP  -> 6
      else -> 16
    }
    put16(packet, checksumAt, 0)
    val length = packet.size - t
    val value = checksum(packet, t, length, pseudoSeed(packet, original.protocol, length))
    put16(packet, checksumAt, when {
      // A UDP sum of 0 is sent as 0xffff, because 0 on the wire means no checksum, which parse
      // would skip.
      original.protocol == UDP && value == 0 -> 0xffff
      else                                   -> value
    })

    return packet
  }

  fun udp(
    sourceIp: String,
    destinationIp: String,
    sourcePort: Int,
    destinationPort: Int,
    payload: ByteArray,
    identification: Int = 0,
  ): ByteArray {
    // 65507 is 65535 minus the 20-byte IPv4 header and the 8-byte UDP header.
    if (payload.size > 65507)
      throw Invalid("UDP payload exceeds IPv4")
    val packet = ByteArray(IPV4_MIN + UDP_MIN + payload.size)
    // 0x45 sets version 4 with a 20-byte header; DF is set and TTL is 64 below.
    packet[0] = 0x45
    put16(packet, 2, packet.size)
    put16(packet, 4, identification)
    put16(packet, 6, 0x4000)
    packet[8] = 64
    packet[9] = UDP.toByte()
    addressBytes(sourceIp).copyInto(packet, 12)
    addressBytes(destinationIp).copyInto(packet, 16)
    put16(packet, 20, sourcePort)
    put16(packet, 22, destinationPort)
    put16(packet, 24, UDP_MIN + payload.size)
    payload.copyInto(packet, 28)
    // The header checksum field is still zero from allocation, so the header can be summed
    // directly.
    put16(packet, 10, checksum(packet, 0, IPV4_MIN))
    val value = checksum(packet, IPV4_MIN, UDP_MIN + payload.size, pseudoSeed(packet, UDP, UDP_MIN + payload.size))
    put16(packet, 26, when {
      value == 0 -> 0xffff
      else       -> value
    })
    return packet
  }

  // True for addresses in 198.18.0.0/15
  fun fakeIpInReservedRange(ip: String): Boolean =
    runCatching { addressBytes(ip) }.getOrNull()
      ?.let { it[0].toInt().and(0xff) == 198 && (it[1].toInt() and 0xfe) == 18 }
      ?: false
}
