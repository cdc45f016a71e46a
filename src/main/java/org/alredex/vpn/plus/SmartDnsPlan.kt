/*
 * A-record outcomes: keep the upstream address, substitute a virtual address, or block.
 */
package org.alredex.vpn.plus

sealed class SmartDnsPlan {
    data class DirectAnswer(val upstreamIpv4: String) : SmartDnsPlan()
    data class FakeAnswer(val fakeIpv4: String) : SmartDnsPlan()
    data class Block(val cause: SmartDnsBlockCause) : SmartDnsPlan()
}
