package org.alredex.vpn.plus

/**
 * A decoded DNS query; offeredUdpSize is already clamped to the reply budget.
 */
data class SmartDnsWireQuery(
    val id: Int,
    val recursionDesired: Boolean,
    val question: SmartDnsWireQuestion,
    val offeredUdpSize: Int,
    val hadEdns: Boolean,
    val dnssecRequested: Boolean,
)
