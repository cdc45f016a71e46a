/*
 * Teardown instructions for one attempt generation: whether to destroy native state and whether to
 * keep the tunnel.
 */
package org.alredex.vpn.plus

data class PlusConnectionAttemptCleanup(
    val generation: Long,
    val destroyNative: Boolean,
    val retainTunnel: Boolean = true
)
