/*
 * Tracks which connection attempt currently owns the connection, using a generation number that
 * rises by one with each attempt. begin() starts a new attempt and returns cleanup for any attempt
 * it displaces. Later callbacks pass their generation, and owns, recordNativeInitialized and
 * invalidate reject stale ones. Cleanup sets destroyNative only after native initialization was
 * recorded for that attempt. No method here takes a lock.
 */
package org.alredex.vpn.plus

class PlusConnectionAttemptOwnership {
    private var active: Attempt? = null
    private var nextGeneration: Long = 0L

    fun begin(): PlusConnectionAttemptStart {
        // The displaced attempt's cleanup keeps retainTunnel at its default of true.
        val displaced = active?.cleanup()
        // Generations start at 1, so the third begin() yields 3, and 0 never matches an attempt.
        val generation = nextGeneration + 1L
        nextGeneration = generation
        active = Attempt(generation)
        return PlusConnectionAttemptStart(generation, displaced)
    }

    fun owns(generation: Long): Boolean = active?.generation == generation

    fun recordNativeInitialized(generation: Long): Boolean {
        val attempt = active ?: return false
        if (attempt.generation != generation) return false
        // copy keeps the generation, so a later cleanup reports destroyNative = true.
        active = attempt.copy(nativeInitialized = true)
        return true
    }

    fun mayPublishConnected(generation: Long, tunnelEstablished: Boolean): Boolean =
        tunnelEstablished && owns(generation)

    /**
     * Only the owning generation clears the attempt; a stale one returns null and leaves the
     * current attempt in place.
     */
    fun invalidate(generation: Long): PlusConnectionAttemptCleanup? {
        val attempt = active ?: return null
        if (attempt.generation != generation) return null
        active = null
        return attempt.cleanup()
    }

    fun invalidateActive(): PlusConnectionAttemptCleanup? {
        val attempt = active ?: return null
        active = null
        // Unlike invalidate(), the tunnel is not retained here.
        return attempt.cleanup().copy(retainTunnel = false)
    }

    private data class Attempt(val generation: Long, val nativeInitialized: Boolean = false) {
        fun cleanup() = PlusConnectionAttemptCleanup(
            generation = generation,
            destroyNative = nativeInitialized
        )
    }
}
