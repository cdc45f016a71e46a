/*
 * Picks the best network for transport traffic and formats a short label for logging or display.
 */
package org.alredex.vpn.plus

object PlusTransportNetworkPolicy {
    /**
     * Networks without internet and VPN networks are never chosen. If the list is empty, or none
     * is left after filtering, the result is null. When scores tie, maxByOrNull keeps the earliest
     * candidate.
     */
    fun select(candidates: List<PlusTransportNetworkCandidate>): PlusTransportNetworkCandidate? =
        candidates
            .filter { it.internet && !it.vpn }
            .maxByOrNull(::score)

    /**
     * An active, validated Wi-Fi network with key "n1" is formatted as "wifi/active/validated/n1".
     */
    fun describe(candidate: PlusTransportNetworkCandidate): String =
        buildString {
            append(candidate.kind.name.lowercase())
            if (candidate.active) append("/active")
            if (candidate.validated) append("/validated")
            append("/").append(candidate.key)
        }

    /**
     * An active and validated Wi-Fi network scores 10000+1000+500+100=11600. Any network that
     * lacks either flag scores at most 1100, so a network with both flags always wins.
     */
    private fun score(candidate: PlusTransportNetworkCandidate): Int =
        (if (candidate.active && candidate.validated) 10_000 else 0) +
            (if (candidate.validated) 1_000 else 0) +
            (if (candidate.active) 500 else 0) +
            when (candidate.kind) {
                PlusTransportNetworkKind.WIFI -> 100
                PlusTransportNetworkKind.ETHERNET -> 80
                PlusTransportNetworkKind.CELLULAR -> 60
                PlusTransportNetworkKind.OTHER -> 0
            }
}
