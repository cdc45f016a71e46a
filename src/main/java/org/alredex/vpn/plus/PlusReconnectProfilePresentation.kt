/*
 * Holds the preformatted display strings for one reconnect profile.
 */
package org.alredex.vpn.plus

data class PlusReconnectProfilePresentation(
    val label: String,
    val initialDelay: String,
    val maxDelay: String,
    val stableWindow: String,
    val switchAction: String,
)
