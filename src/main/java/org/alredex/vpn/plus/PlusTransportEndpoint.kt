/*
 * Fixed connection settings: a server public key kept as hex and an ordered list of three targets,
 * two with pinned IPv4 addresses and one that falls back to the hostname lookup.
 */
package org.alredex.vpn.plus

object PlusTransportEndpoint {
    const val serverPublicKeyHex: String =
        "3c2a5868dbe3682d687a77fb437a1f6a1ee5ffbd0b783c8d7fd2add95b6ab206"

    /**
     * The first two entries pin addresses, so PlusTransportAddressPolicy.resolve never calls the
     * lookup for them.
     */
    val targets: List<PlusTransportTarget> =
        listOf(
            PlusTransportTarget(
                label = "origin-nl-pinned",
                hostname = "edge.example",
                url = "wss://edge.example/vpn",
                pinnedIpv4 = listOf("203.0.113.10"),
            ),
            PlusTransportTarget(
                label = "cloudflare-pinned",
                hostname = "edge.example",
                url = "wss://edge.example/vpn",
                pinnedIpv4 = listOf("203.0.113.20", "203.0.113.21"),
            ),
            PlusTransportTarget(
                label = "cloudflare-dns",
                hostname = "edge.example",
                url = "wss://edge.example/vpn",
            ),
        )

    /**
     * The getter builds a new array on every read, so a caller that changes the bytes does not
     * affect later reads. The hex has 64 characters, which gives 32 bytes, and a pair such as "ff"
     * parses to 255 and is stored as the byte -1.
     */
    val serverPublicKey: ByteArray
        get() = serverPublicKeyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
