package org.alredex.vpn.plus

/**
 * The exit a route decision picks for a flow or a DNS query.
 */
enum class SmartExit {
    DIRECT_ANDROID,
    VIA_TOSHA_WSS,
    BLOCK,
}
