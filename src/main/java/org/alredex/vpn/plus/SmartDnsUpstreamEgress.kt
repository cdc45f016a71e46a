/*
 * Names the path that a DNS question takes to its upstream resolver.
 */
package org.alredex.vpn.plus

enum class SmartDnsUpstreamEgress {
    VIA_TOSHA_WSS,
    ANDROID_DIRECT,
}
