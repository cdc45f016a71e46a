/*
 * Checks that a raw IPv6 packet carries TCP or UDP right after the fixed 40-byte header, then
 * pulls out its addresses, ports, protocol and transport header length. parse runs a fixed series
 * of require checks, each throwing IllegalArgumentException on failure. It then checks the
 * transport checksum by seeding checksum with pseudoSeed's sum, and u16 reads every big-endian
 * field.
 */
package org.alredex.vpn.plus

internal object SmartIpv6Packets {
    const val TCP = 6
    const val UDP = 17

    data class Parsed(
        val sourceAddress: ByteArray,
        val destinationAddress: ByteArray,
        val sourcePort: Int,
        val destinationPort: Int,
        val protocol: Int,
        val transportHeaderLength: Int,
    )

    fun parse(raw: ByteArray): Parsed {
        /**
         * 48 is the 40-byte header plus the 8-byte UDP header, the smallest transport accepted.
         */
        require(raw.size in 48..1280) { "Truncated/oversize IPv6" }
        require((raw[0].toInt() and 0xff) ushr 4 == 6) { "Not IPv6" }
        val payloadLength = u16(raw, 4)
        /**
         * The payload length must cover exactly the bytes after the header, so trailing bytes are
         * rejected.
         */
        require(payloadLength + 40 == raw.size && payloadLength != 0) { "Bad IPv6 payload length" }
        val protocol = raw[6].toInt() and 0xff
        /**
         * Only the first next-header byte is read, so any extension header fails here rather than
         * being skipped.
         */
        require(protocol == TCP || protocol == UDP) { "IPv6 extension or unsupported protocol is not classified" }
        require(payloadLength >= if (protocol == TCP) 20 else 8) { "Truncated IPv6 transport" }
        val sourcePort = u16(raw, 40)
        val destinationPort = u16(raw, 42)
        require(sourcePort != 0 && destinationPort != 0) { "Invalid port" }
        val transportHeaderLength = if (protocol == UDP) {
            require(u16(raw, 44) == payloadLength) { "Bad IPv6 UDP length" }
            require(u16(raw, 46) != 0) { "IPv6 UDP requires nonzero checksum" }
            8
        } else {
            // The top nibble of TCP byte 12 counts 32-bit words; for example, 0x50 gives 5 * 4 =
            // 20.
            val dataOffset = (raw[52].toInt() and 0xff ushr 4) * 4
            require(dataOffset in 20..60 && dataOffset <= payloadLength) { "Bad IPv6 TCP header" }
            dataOffset
        }
        /**
         * Summing the segment, including its stored checksum, plus the pseudo-header gives 0 after
         * complement only when the checksum matches.
         */
        require(checksum(raw, 40, payloadLength, pseudoSeed(raw, payloadLength, protocol)) == 0) { "IPv6 transport checksum invalid" }
        return Parsed(
            raw.copyOfRange(8, 24),
            raw.copyOfRange(24, 40),
            sourcePort,
            destinationPort,
            protocol,
            transportHeaderLength,
        )
    }

    // Pseudo-header sum: payload length, next header and both addresses.
    private fun pseudoSeed(raw: ByteArray, payloadLength: Int, protocol: Int): Long {
        var sum = payloadLength.toLong() + protocol
        // Offsets 8 to 38 cover the sixteen 16-bit words of both addresses.
        for (offset in 8..38 step 2) sum += u16(raw, offset)
        return sum
    }

    private fun checksum(data: ByteArray, start: Int, length: Int, seed: Long): Int {
        var sum = seed
        var position = start
        val end = start + length
        while (position + 1 < end) {
            sum += u16(data, position).toLong()
            position += 2
        }
        // An odd trailing byte counts as the high byte of a zero-padded word.
        if (position < end) sum += (data[position].toInt() and 0xff).toLong() shl 8
        // Folds carries back into the low 16 bits, as one's-complement addition requires.
        while ((sum ushr 16) != 0L) sum = (sum and 0xffffL) + (sum ushr 16)
        return sum.inv().toInt() and 0xffff
    }

    private fun u16(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xff shl 8) or (data[offset + 1].toInt() and 0xff)
}
