/*
 * Resolution result: rcode, record type, rdata bytes, TTL and CNAME details.
 */
package org.alredex.vpn.plus

data class SmartDnsResolvedWireAnswer(
    val rcode: Int,
    val type: Int?,
    val rdata: ByteArray?,
    val ttlSeconds: Long?,
    val canonicalName: String? = null,
    val cnameChain: List<String> = emptyList(),
)
