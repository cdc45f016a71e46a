package org.alredex.vpn.plus

/**
 * The single question of a query; host is normalized, "" being the root.
 */
data class SmartDnsWireQuestion(
    val host: String,
    val type: Int,
    val clazz: Int,
)
