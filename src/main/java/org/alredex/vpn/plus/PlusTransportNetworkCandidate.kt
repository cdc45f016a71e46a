/*
 * Describes one network that PlusTransportNetworkPolicy can score and choose.
 */
package org.alredex.vpn.plus

data class PlusTransportNetworkCandidate(
    val key: String,
    val active: Boolean,
    val internet: Boolean,
    val validated: Boolean,
    val vpn: Boolean,
    val kind: PlusTransportNetworkKind,
)
