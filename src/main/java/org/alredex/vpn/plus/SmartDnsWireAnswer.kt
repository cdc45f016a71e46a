/*
 * One answer record: its type, TTL in seconds and raw rdata.
 */
package org.alredex.vpn.plus

data class SmartDnsWireAnswer(
    val type: Int,
    val ttlSeconds: Long,
    val rdata: ByteArray,
)
