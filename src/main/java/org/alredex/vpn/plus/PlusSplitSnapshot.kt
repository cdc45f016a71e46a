/*
 * Holds raw snapshot bytes, their SHA-256 text, and the parsed routes.
 */
package org.alredex.vpn.plus

data class PlusSplitSnapshot(
    val bytes: ByteArray,
    val payloadSha256: String,
    val routes: List<PlusSplitRoute>,
)
