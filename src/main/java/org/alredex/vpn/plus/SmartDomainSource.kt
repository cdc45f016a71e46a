package org.alredex.vpn.plus

/**
 * Where a domain name came from; only verified sources may route a protected host through the tunnel.
 */
enum class SmartDomainSource {
    VERIFIED_SYSTEM_DNS,
    PINNED_FAKE_IP,
    UNVERIFIED_HINT,
    UNKNOWN,
}
