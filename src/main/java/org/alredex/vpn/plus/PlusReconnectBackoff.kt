/*
 * Doubles the reconnect delay up to the profile's cap, for example 1000, 2000, 4000, 8000, 16000,
 * then 30000 ms for BALANCED. It resets to the initial delay once per attempt, after the
 * connection has stayed up for the stable window.
 */
package org.alredex.vpn.plus

internal class PlusReconnectBackoff(
    private val profile: PlusReconnectProfile,
) {
    private var nextDelayMs = profile.initialDelayMs
    private var stableWindowAlreadyReset = false

    fun markConnectionAttempt() {
        stableWindowAlreadyReset = false
    }

    fun nextDelayMs(): Long {
        val delay = nextDelayMs
        // Doubling is capped, so repeated calls keep returning maxDelayMs.
        nextDelayMs = (delay * 2).coerceAtMost(profile.maxDelayMs)
        return delay
    }

    fun maybeResetAfterConnectedFor(connectedForMs: Long): Boolean {
        // stableWindowAlreadyReset keeps repeated reports from the same connection from resetting
        // more than once.
        if (stableWindowAlreadyReset || connectedForMs < profile.stableWindowMs) return false
        reset()
        stableWindowAlreadyReset = true
        return true
    }

    fun reset() {
        nextDelayMs = profile.initialDelayMs
    }
}
