/*
 * Length-prefixed framing. frame writes a two-byte big-endian payload length, the payload and then
 * optional padding, and unframe reads the length back to recover only the payload and drop the
 * padding.
 */
package org.alredex.vpn.plus

object PlusVpnProtocol {
    private const val HEADER_SIZE = 2
    private const val MAX_PAYLOAD_SIZE = 65535

    fun frame(payload: ByteArray, padding: ByteArray = byteArrayOf()): ByteArray {
        require(payload.size <= MAX_PAYLOAD_SIZE) { "payload too large" }
        val frame = ByteArray(HEADER_SIZE + payload.size + padding.size)
        // Example: a 300-byte payload gets the header bytes 0x01 and 0x2C.
        frame[0] = ((payload.size ushr 8) and 0xff).toByte()
        frame[1] = (payload.size and 0xff).toByte()
        payload.copyInto(frame, HEADER_SIZE)
        padding.copyInto(frame, HEADER_SIZE + payload.size)
        return frame
    }

    fun unframe(frame: ByteArray): ByteArray? {
        if (frame.size < HEADER_SIZE) {
            return null
        }

        val payloadLength = ((frame[0].toInt() and 0xff) shl 8) or (frame[1].toInt() and 0xff)
        // A truncated frame yields null rather than a short payload, and bytes past the payload
        // are ignored.
        if (frame.size < HEADER_SIZE + payloadLength) {
            return null
        }

        return frame.copyOfRange(HEADER_SIZE, HEADER_SIZE + payloadLength)
    }

    fun keepalive(): ByteArray = ByteArray(16).also {
        it[0] = 0x01
        it[1] = 0x04
    }
}
