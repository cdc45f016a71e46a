package org.alredex.vpn.plus

import java.io.IOException

/** Sends a prepared DNS wire question through the given egress. */
fun interface SmartDnsTrustedUpstream {
    /**
     * Implementations may block; interruption is surfaced instead of swallowed.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun query(
        question: SmartDnsWireQuery,
        egress: SmartDnsUpstreamEgress,
    ): ByteArray?
}
