/*
 * Lists the layers a probe result can be attributed to, plus UNKNOWN.
 */
package org.alredex.vpn.plus

enum class PlusProbeLayer {
    DNS,
    TRANSPORT,
    HANDSHAKE,
    TUN,
    ROUTE,
    TARGET,
    UNKNOWN;
}
