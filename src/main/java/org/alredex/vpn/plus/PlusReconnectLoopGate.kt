/*
 * Allows at most one active reconnect loop, identified by an increasing generation number, and
 * every method is synchronized on the instance. startOrReuse returns the running generation or
 * starts the next one. owns and finish match an exact generation, so a loop ended by stop and
 * replaced cannot affect or clear its successor.
 */
package org.alredex.vpn.plus

internal class PlusReconnectLoopGate {
    private var nextGeneration: Long = 0
    private var activeGeneration: Long? = null

    @Synchronized
    fun startOrReuse(): Start {
        activeGeneration?.let { return Start(it, started = false) }
        nextGeneration += 1
        activeGeneration = nextGeneration
        return Start(nextGeneration, started = true)
    }

    @Synchronized
    fun owns(generation: Long): Boolean = activeGeneration == generation

    @Synchronized
    fun hasActiveLoop(): Boolean = activeGeneration != null

    /**
     * Returns the generation that was active, or null if none was active.
     */
    @Synchronized
    fun stop(): Long? = activeGeneration.also { activeGeneration = null }

    @Synchronized
    fun finish(generation: Long): Boolean {
        if (activeGeneration != generation) return false
        activeGeneration = null
        return true
    }

    data class Start(
        val generation: Long,
        val started: Boolean,
    )
}
