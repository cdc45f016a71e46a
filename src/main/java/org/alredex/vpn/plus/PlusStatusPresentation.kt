/*
 * Holds the display texts, tone and pill visibility chosen for one VPN status.
 */
package org.alredex.vpn.plus

data class PlusStatusPresentation(
    val title: String,
    val message: String,
    val pill: String,
    val tone: PlusStatusTone,
    val showPill: Boolean,
    val primaryAction: String,
    val terminalStatus: String,
    val terminalTunnel: String,
)
