package org.alredex.vpn.plus

/**
 * Network kinds that PlusTransportNetworkPolicy ranks in declaration order for scoring.
 */
enum class PlusTransportNetworkKind {
    WIFI,
    ETHERNET,
    CELLULAR,
    OTHER,
}
